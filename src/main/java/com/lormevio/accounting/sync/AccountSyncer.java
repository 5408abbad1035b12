package com.lormevio.accounting.sync;

import android.content.Context;

import b.a.ak;
import b.a.am;
import b.a.ao;
import b.a.aq;
import b.a.b.f_2;
import b.a.f.h;
import b.a.l_2;

import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FixedFinanceProductDao;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.Logger2;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AccountSyncer {
    public static int generateFixedFinanceFlows(final Context context, User specifiedUser) {
        final AtomicInteger totalFlowCount = new AtomicInteger(0);
        final FixedFinanceProductDao productDao = DaoManager2.getInstance().getBackupDao();
        ak<User> source = specifiedUser == null ? DaoManager2.getInstance().getUserDao().listUsers(context).a(new h<List<User>, aq<? extends User>>() {
            @Override
            public aq<? extends User> apply(@f_2 final List<User> userList) throws Exception {
                return ((b.a.g.e.g.d_2) null).a(new ao<User>() {
                    @Override
                    public void a(@f_2 am<User> emitter) throws Exception {
                        for (User user : userList) {
                            emitter.a(user);
                        }
                    }
                });
            }
        }) : ak.b(specifiedUser);
        source.j().o(new h<User, l_2<List<FixedFinanceProduct>>>() {
            @Override
            public l_2<List<FixedFinanceProduct>> apply(@f_2 User user) throws Exception {
                return productDao.listProducts(context, user.getUserId(), 0).j();
            }
        }).o(new h<List<FixedFinanceProduct>, l_2<FixedFinanceProduct>>() {
            @Override
            public l_2<FixedFinanceProduct> apply(@f_2 List<FixedFinanceProduct> fixedFinanceProducts) throws Exception {
                return l_2.e(fixedFinanceProducts);
            }
        }).o(new h<FixedFinanceProduct, l_2<Integer>>() {
            @Override
            public l_2<Integer> apply(@f_2 FixedFinanceProduct product) throws Exception {
                return productDao.countCharges(context, product).j();
            }
        }).d(new org.b.c_2<Integer>() {

            int count = 0;

            @Override
            public void a(org.b.d_2 subscription) {
                subscription.a(Long.MAX_VALUE);
            }

            @Override
            public void a(Throwable t) {
                new Logger2().error("生成固收理财派息流水出错！", t);
            }

            @Override
            public void h_() {
                totalFlowCount.set(count);
                new Logger2().info("自动生成固收理财派息流水成功，共生成流水%s条", count);
            }

            @Override
            public void a(Integer integer) {
                count += integer;
            }
        });
        return totalFlowCount.get();
    }

}
