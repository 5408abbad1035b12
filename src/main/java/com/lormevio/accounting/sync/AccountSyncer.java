/*
 * Generates due interest charges for fixed-income products for one given user or for every user,
 * as an RxJava chain. Users are expanded into their product lists, the lists into single products,
 * and each product into the number of charges generated for it. A subscriber sums those numbers
 * and, on completion, stores the sum in an AtomicInteger that the method reads before returning.
 */
package com.lormevio.accounting.sync;

import android.content.Context;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FixedFinanceProductDao;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.Logger2;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AccountSyncer {
    public static int generateFixedFinanceFlows(final Context context, User specifiedUser) {
        // Holds the total that onComplete writes and the method returns; it stays 0 unless
        // onComplete has set it.
        final AtomicInteger totalFlowCount = new AtomicInteger(0);
        final FixedFinanceProductDao productDao = DaoManager2.getInstance().getFixedFinanceProductDao();
        // A null user means all users: the queried list is flattened into one User per element;
        // otherwise only the given user flows through.
        Flowable<User> source = specifiedUser == null ? DaoManager2.getInstance().getUserDao().queryAllUsers(context).toFlowable().flatMap(new Function<List<User>, Flowable<User>>() {
            @Override
            public Flowable<User> apply(@NonNull final List<User> userList) throws Exception {
                return Flowable.fromIterable(userList);
            }
        }) : Flowable.just(specifiedUser);
        source.flatMap(new Function<User, Flowable<List<FixedFinanceProduct>>>() {
            @Override
            public Flowable<List<FixedFinanceProduct>> apply(@NonNull User user) throws Exception {
                return productDao.listProducts(context, user.getUserId(), 0).toFlowable();
            }
        }).flatMap(new Function<List<FixedFinanceProduct>, Flowable<FixedFinanceProduct>>() {
            @Override
            public Flowable<FixedFinanceProduct> apply(@NonNull List<FixedFinanceProduct> fixedFinanceProducts) throws Exception {
                // Turns each user's product list into single products so each one gets its own
                // charge generation.
                return Flowable.fromIterable(fixedFinanceProducts);
            }
        }).flatMap(new Function<FixedFinanceProduct, Flowable<Integer>>() {
            @Override
            public Flowable<Integer> apply(@NonNull FixedFinanceProduct product) throws Exception {
                // Each product yields one Integer, the count of charges generated for it, which
                // the subscriber adds up.
                return productDao.generateDueInterestCharges(context, product).toFlowable();
            }
        }).subscribe(new org.reactivestreams.Subscriber<Integer>() {

            int count = 0;

            @Override
            public void onSubscribe(org.reactivestreams.Subscription subscription) {
                // Requests an unbounded amount, so back-pressure never holds the chain back.
                subscription.request(Long.MAX_VALUE);
            }

            @Override
            public void onError(Throwable t) {
                // An error anywhere in the chain ends it here, and onComplete is then not called,
                // so the total is never set.
                new Logger2().error("生成固收理财派息流水出错！", t);
            }

            @Override
            public void onComplete() {
                totalFlowCount.set(count);
                new Logger2().info("自动生成固收理财派息流水成功，共生成流水%s条", count);
            }

            @Override
            public void onNext(Integer integer) {
                // Sums per-product counts; for example, products yielding 2, 0 and 3 give a total
                // of 5.
                count += integer;
            }
        });
        return totalFlowCount.get();
    }

}
