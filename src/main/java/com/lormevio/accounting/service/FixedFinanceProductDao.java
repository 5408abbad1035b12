package com.lormevio.accounting.service;

import android.content.Context;
import android.util.Pair;

import io.reactivex.Single;

import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FixedFinanceProductExtra;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Optional;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * 固定资产和持续资产的本地信息数据操作
 */
public interface FixedFinanceProductDao {
    /**
     * 固定资产、持有资产、退休账户列表
     * @param userId 当前账本 ID
     * @param endFlag 查询时间
     * @return 记录
     */
    Single<List<FixedFinanceProduct>> listProducts(
            Context context,
            String userId,
            int endFlag);

    /**
     * 删除固定资产、持有资产、退休账户
     * @param product 固定资产、持有资产、退休账户
     */
    Single<Integer> deleteProduct(Context context, FixedFinanceProduct product);

    /**
     * 获取单条固定资产、持有资产、退休账户记录
     * @param remindId 固定资产、持有资产、退休账户 ID
     * @return 记录
     */
    Single<Optional<FixedFinanceProduct>> getProductById(Context context, String remindId);

    /**
     * 查询这条退休账户配置中的所有收入支出记录
     * @param product 固定资产、持有资产、退休账户配置
     * @return 这条收入支出记录的所有子记录
     */
    Single<List<UserCharge>> listCharges(Context context, FixedFinanceProduct product);

    /**
     * 统计这条退休账户配置中的所有收入支出金额
     * @param product 固定资产、持有资产、退休账户配置
     * @return 所有金额总和
     */
    Single<Double> totalAmount(Context context, FixedFinanceProduct product);

    /**
     * 查询日期流水
     */
    Single<double[]> amountSeries(Context context, FixedFinanceProduct product);

    /**
     * 计算退休账户的子记录数量和平均值
     * @param product 固定资产、持有资产、退休账户配置
     * @return 这条收入支出记录的所有子记录中的记录数量、平均值
     */
    Single<Pair<Integer, Double>> countAndAverage(Context context, FixedFinanceProduct product);

    /**
     * 列出某个收入支出 ID 的所有账单金额
     * @param product 要查询的帐号的
     * @return 该帐号下所有账单的金额
     */
    Single<List<Double>> listAmounts(Context context, FixedFinanceProduct product);

    /**
     * 统计当前账户的收益率后期变更后的金额
     * @param product 固定资产、持有资产、退休账户配置
     * @return 收益率
     */
    Single<Double> currentYield(Context context, FixedFinanceProduct product);

    /**
     * 补记理财产品到期未记的利息流水
     * @param product 要补记利息的理财产品
     * @return 写入的行数
     */
    Single<Integer> generateDueInterestCharges(Context context, FixedFinanceProduct product);

    /**
     * (当前帐户余额(把剩余的期数设置为0))
     * @param product 固定资产、持有资产、退休账户配置
     * @return 账单
     */
    Single<Double> remainingAmount(Context context, FixedFinanceProduct product);

    /**
     * 撤销到期，标记该账户未到期，并删除到期时产生的流水。
     * @param product 要撤销到期的帐号
     * @return 影响表的行数
     */
    Single<Integer> reopenProduct(Context context, FixedFinanceProduct product);


    /**
     * 新增、修改或删除一笔赎回：赎回、本金和手续费流水按 operatorType 一起写入。
     * @param product 要标记的帐号的
     * @param redeemCharge          退休账户此时余额收入支出子账单
     * @param liquidateCharge       退休账户收益率收入支出子账单
     * @param feeCharge           标记账户产生的账单结清收入支出
     * @param operatorType     产生关联记录的类型
     * @return 影响表的行数
     */
    Single<Integer> saveProductRedeem(Context context, FixedFinanceProduct product, UserCharge redeemCharge,
                                             UserCharge liquidateCharge, UserCharge feeCharge, int operatorType);

    /**
     * 新增、修改或删除一笔追加：两笔流水按 operatorType 一起写入。
     * @param product 要标记的帐号的
     * @param extra                货币基金额外扩展信息
     * @param saveCharge       系统自增利率产生的收入支出子账单
     * @param settleCharge           标记账户产生的账单结清收入支出
     * @param operatorType     产生关联记录的类型
     * @return 影响表的行数
     */
    Single<Integer> saveProductAddition(Context context, FixedFinanceProduct product,
                                         FixedFinanceProductExtra extra,
                                         UserCharge saveCharge, UserCharge settleCharge,
                                         int operatorType);

    /**
     * 查询在一定范围内的帐单
     * @param offset     开始
     * @param pageSize     数量
     * @param product   账户
     * @return 查询出来的账单
     */
    Single<Pair<Integer, List<UserCharge>>> loadChargesPage(
            Context context,
            FixedFinanceProduct product,
            int offset,
            int pageSize);

    /**
     * 插入一条固定资产、持有资产、退休账户
     * @param product 固定资产、持有资产、退休账户
     * @return 返回影响表的行数
     */
    Single<Integer> insertProduct(Context context, FixedFinanceProduct product);

    /**
     * 到期结算：标记该账户已经到期，删除提醒，并产生到期的本金、利息和手续费流水
     * @param product 固定资产、持有资产、退休账户
     * @param payment 到期本金
     * @param interest 到期利息
     * @param fee 手续费
     * @return 返回影响表的行数
     */
    Single<Integer> endProduct(
            Context context,
            FixedFinanceProduct product,
            double payment,
            double interest,
            double fee);

    /**
     * 更新固定资产、持有资产、退休账户信息
     * @param product 固定资产、持有资产、退休账户
     * @return 影响表的行数
     */
    Single<Integer> updateProduct(Context context, FixedFinanceProduct product);

    /**
     * 查询该账户下是否有收入和支出
     * @param charge 需要验证的账户
     * @return 查询到的收入支出账单
     */
    Single<List<UserCharge>> findChargesFor(Context context, UserCharge charge);

    /**
     * 查询当前账户下已有相同的账户信息
     * @param finance 固定资产、持有资产、退休账户
     * @param chargeKey 账本
     * @return 查询到的收入支出账单
     */
    Single<List<UserCharge>> findChargesByKey(Context context, FixedFinanceProduct finance, UserCharge charge, String chargeKey);

    /**
     * 查询某账本下所有固定资产、持有资产、退休账户(导出专用)
     * @param userId 账本 ID
     * @return 该账本下的所有固定资产、持有资产、退休账户
     */
    List<FixedFinanceProduct.Raw> loadRawProducts(Context context, String userId, long version) throws SQLException;

    /**
     * 导入固定资产、持有资产、退休账户(导入专用)
     * @param rawProducts 需要导入的固定资产、持有资产、退休账户
     * @param from 待导入的账本 ID
     * @param newVersion 导入操作的时间戳
     * @return 返回导入是否成功
     */
    boolean importProducts(Context context, Iterator<FixedFinanceProduct.Raw> rawProducts, long from, long newVersion);

    /**
     * Deletes every product of the user (hard delete).
     * @param userId 账本 ID
     * @return 删除的记录条数
     */
    int deleteAllProducts(Context context, String userId) throws SQLException;

    /**
     * Looks up a single product by ID and wraps it in Optional, so a missing row comes back as an
     * empty Optional rather than null. Its contract matches getProductById, and callers must check
     * presence before use.
     */
    Single<Optional<FixedFinanceProduct>> findProduct(Context context, String productId);


}
