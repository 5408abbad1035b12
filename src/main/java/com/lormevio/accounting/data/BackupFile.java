/*
 * Reads or writes one JSON backup of the account data, in a direction fixed by the constructor's
 * readMode flag and checked by checkMode in each getter, writer and finishWrite. Writing streams
 * straight to the file: the constructor opens the top-level object, writeCode and the writeX
 * methods each add one named field, and finishWrite closes the object and the stream. Reading
 * parses the whole file up front into BackupPayload, which keeps each section as an untyped
 * jsoniter Any. Each getX wraps one section in a BackupIterator that converts elements to the
 * matching Raw class only as they are pulled. The keys used by the writers must match
 * BackupPayload's annotations, or a written section never reaches its getter.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FixedFinanceProductExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.RecycleBin;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.jz.JZApp;
import com.jsoniter.JsonIterator;
import com.jsoniter.annotation.JsonProperty;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;
import com.jsoniter.spi.TypeLiteral;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * 账单数据备份文件
 */

public class BackupFile implements Closeable
{
    /**
     * This is set once in the constructor. In read mode only payload is set, and in write mode
     * only writer is set; the other one stays null.
     */
    private final boolean readMode;
    /**
     * The parsed backup. Every getter reads from it, so the file itself is not read again after
     * construction.
     */
    private final BackupPayload payload;
    /**
     * Streams JSON into the file through a 2048-byte buffer. Fields land in the order the writeX
     * calls are made.
     */
    private final JsonStream writer;
    /**
     * Kept only so that finishWrite can hand back the same File it wrote to.
     */
    private final File file;

    public BackupFile(File file, boolean readMode) throws IOException
    {
        this.readMode = readMode;
        this.file = file;
        if (!readMode)
        {
            // The append flag false truncates an existing file, so a new backup replaces its
            // contents instead of being added after them.
            writer = new JsonStream(new FileOutputStream(file, false), 2048);
            writer.writeIndention();
            // Opens the top-level object. It stays open until finishWrite writes the matching
            // closing brace.
            writer.writeObjectStart();
            payload = null;
        } else
        {
            // The file's bytes are deserialized with the config from JZApp.getJsoniterConfig.
            // Sections are kept as Any values and are only converted to Raw classes when they are
            // iterated.
            byte[] bytes = AppUtils.readAllBytes(new FileInputStream(file));
            payload = JsonIterator.deserialize(JZApp.getJsoniterConfig(), bytes, BackupPayload.class);
            writer = null;
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        // A last-resort close for a writer that was never passed to close or finishWrite. In read
        // mode writer is null.
        AppUtils.closeQuietly(writer);
        super.finalize();
    }

    private void checkMode(boolean readMode)
    {
        // Throws when the requested direction differs from the one chosen at construction. For
        // example, a write-mode instance asked for getUsers passes true and fails with "Can't read
        // data while in write mode!". The first %s names the attempted action and the second names
        // the mode the object was opened in.
        if (this.readMode != readMode)
        {
            throw new RuntimeException(String.format("Can't %s data while in %s mode!", readMode ? "read" : "write", this.readMode ? "read" : "write"));
        }
    }

    public int getCode() throws IOException
    {
        // Valid only in read mode. It returns the value that writeCode stored, or the field's
        // starting value of 1 when the file had no code key.
        checkMode(true);
        return payload.code;
    }

    public String getDescription() throws IOException
    {
        // This is null when the backup has no desc key.
        checkMode(true);
        return payload.description;
    }

    public long getSyncVersion() throws IOException
    {
        // This is 0, the long default, when the file had no syncversion key.
        checkMode(true);
        return payload.syncVersion;
    }

    public Iterator<User.Raw> getUsers() throws IOException
    {
        // Each call builds a new iterator over the bk_user section, so the section can be walked
        // again. A missing section gives an iterator whose hasNext is false at once.
        checkMode(true);
        return new BackupIterator<>(payload.users, User.Raw.class);
    }

    public Iterator<UserBillType.Raw> getUserBillTypes() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.userBillTypes, UserBillType.Raw.class);
    }

    public Iterator<UserCharge.Raw> getUserCharges() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.userCharges, UserCharge.Raw.class);
    }

    /**
     * Fund accounts come from the bk_fund_info key, which does not follow the type's name.
     */
    public Iterator<FundAccount.Raw> getFundAccounts() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.fundAccounts, FundAccount.Raw.class);
    }

    /**
     * Auto configs are read from bk_charge_period_config.
     */
    public Iterator<AutoConfig.Raw> getAutoConfigs() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.autoConfigs, AutoConfig.Raw.class);
    }

    /**
     * Budgets are read from bk_user_budget. An empty section was never written, so it reads back
     * as absent.
     */
    public Iterator<Budget.Raw> getBudgets() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.budgets, Budget.Raw.class);
    }

    public Iterator<BooksType.Raw> getBooksTypes() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.booksTypes, BooksType.Raw.class);
    }

    public Iterator<Member.Raw> getMembers() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.members, Member.Raw.class);
    }

    public Iterator<MemberCharge.Raw> getMemberCharges() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.memberCharges, MemberCharge.Raw.class);
    }

    /**
     * Reminds are stored under bk_user_remind.
     */
    public Iterator<Remind.Raw> getReminds() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.reminds, Remind.Raw.class);
    }

    /**
     * Credit extras are stored under bk_user_credit.
     */
    public Iterator<CreditExtra.Raw> getCreditExtras() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.creditExtras, CreditExtra.Raw.class);
    }

    /**
     * Loan records are stored under the short key bk_loan.
     */
    public Iterator<LoanOwed.Raw> getLoanOweds() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.loanOweds, LoanOwed.Raw.class);
    }

    public Iterator<CreditRepayment.Raw> getCreditRepayments() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.creditRepayments, CreditRepayment.Raw.class);
    }

    public Iterator<TransferCycle.Raw> getTransferCycles() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.transferCycles, TransferCycle.Raw.class);
    }

    public Iterator<ShareBooks.Raw> getShareBooks() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.shareBooks, ShareBooks.Raw.class);
    }

    public Iterator<ShareBooksMember.Raw> getShareBooksMembers() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.shareBooksMembers, ShareBooksMember.Raw.class);
    }

    public Iterator<ShareBooksFriendsMark.Raw> getShareBooksFriendsMarks() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.shareBooksFriendsMarks, ShareBooksFriendsMark.Raw.class);
    }

    public Iterator<Wish.Raw> getWishes() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.wishes, Wish.Raw.class);
    }

    public Iterator<WishCharge.Raw> getWishCharges() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.wishCharges, WishCharge.Raw.class);
    }

    /**
     * Recycle-bin entries are stored under bk_recycle.
     */
    public Iterator<RecycleBin.Raw> getRecycleBins() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.recycleBins, RecycleBin.Raw.class);
    }

    public Iterator<FixedFinanceProduct.Raw> getFixedFinanceProducts() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.fixedFinanceProducts, FixedFinanceProduct.Raw.class);
    }

    /**
     * Fund bill types are stored under bk_user_fund_bill, a key whose name differs from the
     * type's.
     */
    public Iterator<FundBillType.Raw> getFundBillTypes() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.fundBillTypes, FundBillType.Raw.class);
    }

    public Iterator<ExpenseCharge.Raw> getExpenseCharges() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.expenseCharges, ExpenseCharge.Raw.class);
    }

    public Iterator<ExpenseProject.Raw> getExpenseProjects() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.expenseProjects, ExpenseProject.Raw.class);
    }

    public Iterator<UserImages.Raw> getUserImages() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.userImages, UserImages.Raw.class);
    }

    public Iterator<FixedFinanceProductExtra.Raw> getFixedFinanceProductExtras() throws IOException
    {
        checkMode(true);
        return new BackupIterator<>(payload.fixedFinanceProductExtras, FixedFinanceProductExtra.Raw.class);
    }

    /**
     * Adapts one section's Any array to a typed Iterator. Each element is converted with
     * Any.as(elementClass) only when next returns it.
     */
    private static class BackupIterator<E> implements Iterator<E>
    {
        private Iterator<Any> iterator;
        private Class<E> elementClass;

        BackupIterator(Any any, Class<E> clazz)
        {
            // asList treats the section as a JSON array. The null branch covers a key that was
            // absent from the file.
            this.iterator = null == any ? null : any.asList().iterator();
            this.elementClass = clazz;
        }

        @Override
        public boolean hasNext()
        {
            return null != iterator && iterator.hasNext();
        }

        @Override
        public E next()
        {
            if (null == iterator)
            {
                // With no section, next returns null instead of throwing. Callers that check
                // hasNext first never get here, since hasNext is already false.
                return null;
            }

            // Each element is bound to elementClass here, one per call.
            return iterator.next().as(elementClass);
        }
    }

    private static class BackupPayload
    {
        @JsonProperty("bk_user")
        private Any users;

        @JsonProperty("bk_bill_type")
        private Any billTypes;

        @JsonProperty("bk_user_bill")
        private Any userBills;

        @JsonProperty("bk_user_bill_type")
        private Any userBillTypes;

        @JsonProperty("bk_user_charge")
        private Any userCharges;

        @JsonProperty("bk_fund_info")
        private Any fundAccounts;

        @JsonProperty("bk_charge_period_config")
        private Any autoConfigs;

        @JsonProperty("bk_user_budget")
        private Any budgets;

        @JsonProperty("bk_books_type")
        private Any booksTypes;

        @JsonProperty("bk_member")
        private Any members;

        @JsonProperty("bk_member_charge")
        private Any memberCharges;

        @JsonProperty("bk_user_remind")
        private Any reminds;

        @JsonProperty("bk_user_credit")
        private Any creditExtras;

        @JsonProperty("bk_loan")
        private Any loanOweds;

        @JsonProperty("bk_credit_repayment")
        private Any creditRepayments;

        @JsonProperty("bk_transfer_cycle")
        private Any transferCycles;

        @JsonProperty("bk_share_books")
        private Any shareBooks;

        @JsonProperty("bk_share_books_friends_mark")
        private Any shareBooksFriendsMarks;

        @JsonProperty("bk_share_books_member")
        private Any shareBooksMembers;

        @JsonProperty("bk_wish")
        private Any wishes;

        @JsonProperty("bk_wish_charge")
        private Any wishCharges;

        @JsonProperty("bk_recycle")
        private Any recycleBins;

        @JsonProperty("bk_fixed_finance_product")
        private Any fixedFinanceProducts;

        @JsonProperty("bk_user_fund_bill")
        private Any fundBillTypes;

        @JsonProperty("bk_expense_charge")
        private Any expenseCharges;

        @JsonProperty("bk_expense_project")
        private Any expenseProjects;

        @JsonProperty("bk_user_images")
        private Any userImages;

        @JsonProperty("bk_fixed_finance_product_extra")
        private Any fixedFinanceProductExtras;

        /**
         * The backup's description text. No writer here emits desc.
         */
        @JsonProperty("desc")
        private String description;

        @JsonProperty("syncversion")
        private long syncVersion;

        /**
         * Starts at 1, so a file with no code key reads back as 1.
         */
        @JsonProperty("code")
        private int code = 1;
    }

    public File finishWrite() throws IOException
    {
        // Must come after every other write call, because the closing brace has to be the last
        // thing in the file. The brace is written before the stream is closed, and the method
        // returns the File that was passed to the constructor.
        checkMode(false);
        writer.writeObjectEnd();
        writer.close();
        return file;
    }

    @Override
    public void close()
    {
        // Passes the writer to AppUtils.closeQuietly without writing the closing brace, so only
        // finishWrite produces a complete object.
        AppUtils.closeQuietly(writer);
    }

    public void writeCode(int code) throws IOException
    {
        // Unlike the list writers, this writes no leading separator, so it has to be the first
        // field after the opening brace. The list writers assume it ran first: each one's
        // writeMore supplies the comma before its own key, and without writeCode the first of them
        // would start with a stray comma.
        checkMode(false);
        writer.writeObjectField("code");
        writer.writeVal(code);
    }

    /**
     * Unlike the other writers, this one takes User rather than User.Raw, while getUsers reads
     * back User.Raw.
     */
    public void writeUsers(List<User> users) throws IOException
    {
        checkMode(false);
        // A null or empty list writes nothing, not even the key. The reader then sees an absent
        // section, and getUsers yields an empty iterator.
        if (null == users || 0 == users.size())
        {
            return;
        }
        // writeMore emits the comma and indentation that separate this field from the one before
        // it.
        writer.writeMore();
        writer.writeObjectField("bk_user");
        // The anonymous TypeLiteral subclass keeps the List<User> element type at runtime despite
        // erasure, so jsoniter can choose the element encoder.
        writer.writeVal(new TypeLiteral<List<User>>()
        {
        }, users);
    }

    /**
     * Writes under bk_user_bill_type, the key that getUserBillTypes reads. Like the other list
     * writers, it is skipped entirely for a null or empty list.
     */
    public void writeUserBillTypes(List<UserBillType.Raw> types) throws IOException
    {
        checkMode(false);
        if (null == types || 0 == types.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_user_bill_type");
        writer.writeVal(new TypeLiteral<List<UserBillType.Raw>>()
        {
        }, types);
    }

    /**
     * Uses the key bk_user_charge. The field is appended after a comma, so writeCode must already
     * have run.
     */
    public void writeUserCharges(List<UserCharge.Raw> charges) throws IOException
    {
        checkMode(false);
        if (null == charges || 0 == charges.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_user_charge");
        writer.writeVal(new TypeLiteral<List<UserCharge.Raw>>()
        {
        }, charges);
    }

    /**
     * Fund accounts go under bk_fund_info, which BackupPayload maps back to fundAccounts.
     */
    public void writeFundAccounts(List<FundAccount.Raw> accounts) throws IOException
    {
        checkMode(false);
        if (null == accounts || 0 == accounts.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_fund_info");
        writer.writeVal(new TypeLiteral<List<FundAccount.Raw>>()
        {
        }, accounts);
    }

    /**
     * Auto configs are stored under bk_charge_period_config, the key that BackupPayload binds to
     * autoConfigs.
     */
    public void writeAutoConfigs(List<AutoConfig.Raw> configs) throws IOException
    {
        checkMode(false);
        if (null == configs || 0 == configs.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_charge_period_config");
        writer.writeVal(new TypeLiteral<List<AutoConfig.Raw>>()
        {
        }, configs);
    }

    /**
     * Budgets go under bk_user_budget. An empty list leaves the key out, which reads back the same
     * as an empty section.
     */
    public void writeBudgets(List<Budget.Raw> budgets) throws IOException
    {
        checkMode(false);
        if (null == budgets || 0 == budgets.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_user_budget");
        writer.writeVal(new TypeLiteral<List<Budget.Raw>>()
        {
        }, budgets);
    }

    /**
     * Books types use the key bk_books_type.
     */
    public void writeBooksTypes(List<BooksType.Raw> types) throws IOException
    {
        checkMode(false);
        if (null == types || 0 == types.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_books_type");
        writer.writeVal(new TypeLiteral<List<BooksType.Raw>>()
        {
        }, types);
    }

    /**
     * Members are written under bk_member and read back by getMembers.
     */
    public void writeMembers(List<Member.Raw> members) throws IOException
    {
        checkMode(false);
        if (null == members || 0 == members.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_member");
        writer.writeVal(new TypeLiteral<List<Member.Raw>>()
        {
        }, members);
    }

    /**
     * Member charges use bk_member_charge.
     */
    public void writeMemberCharges(List<MemberCharge.Raw> charges) throws IOException
    {
        checkMode(false);
        if (null == charges || 0 == charges.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_member_charge");
        writer.writeVal(new TypeLiteral<List<MemberCharge.Raw>>()
        {
        }, charges);
    }

    /**
     * Reminds go under bk_user_remind, not a key named after the type.
     */
    public void writeReminds(List<Remind.Raw> reminds) throws IOException
    {
        checkMode(false);
        if (null == reminds || 0 == reminds.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_user_remind");
        writer.writeVal(new TypeLiteral<List<Remind.Raw>>()
        {
        }, reminds);
    }

    /**
     * Credit extras are written under bk_user_credit.
     */
    public void writeCreditExtras(List<CreditExtra.Raw> creditExtras) throws IOException
    {
        checkMode(false);
        if (null == creditExtras || 0 == creditExtras.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_user_credit");
        writer.writeVal(new TypeLiteral<List<CreditExtra.Raw>>()
        {
        }, creditExtras);
    }

    /**
     * Loan records are written under bk_loan.
     */
    public void writeLoanOweds(List<LoanOwed.Raw> loanOweds) throws IOException
    {
        checkMode(false);
        if (null == loanOweds || 0 == loanOweds.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_loan");
        writer.writeVal(new TypeLiteral<List<LoanOwed.Raw>>()
        {
        }, loanOweds);
    }

    /**
     * Credit repayments use bk_credit_repayment.
     */
    public void writeCreditRepayments(List<CreditRepayment.Raw> creditRepayments) throws IOException
    {
        checkMode(false);
        if (null == creditRepayments || 0 == creditRepayments.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_credit_repayment");
        writer.writeVal(new TypeLiteral<List<CreditRepayment.Raw>>()
        {
        }, creditRepayments);
    }

    /**
     * Transfer cycles use bk_transfer_cycle.
     */
    public void writeTransferCycles(List<TransferCycle.Raw> transferCycles) throws IOException
    {
        checkMode(false);
        if (null == transferCycles || 0 == transferCycles.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_transfer_cycle");
        writer.writeVal(new TypeLiteral<List<TransferCycle.Raw>>()
        {
        }, transferCycles);
    }

    /**
     * Shared books are written under bk_share_books.
     */
    public void writeShareBooks(List<ShareBooks.Raw> shareBooks) throws IOException
    {
        checkMode(false);
        if (null == shareBooks || 0 == shareBooks.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_share_books");
        writer.writeVal(new TypeLiteral<List<ShareBooks.Raw>>()
        {
        }, shareBooks);
    }

    /**
     * Share-book members use bk_share_books_member. Its place among the fields doesn't matter,
     * because the reader matches by key.
     */
    public void writeShareBooksMembers(List<ShareBooksMember.Raw> shareBooksMembers) throws IOException
    {
        checkMode(false);
        if (null == shareBooksMembers || 0 == shareBooksMembers.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_share_books_member");
        writer.writeVal(new TypeLiteral<List<ShareBooksMember.Raw>>()
        {
        }, shareBooksMembers);
    }

    /**
     * Friend marks for shared books use bk_share_books_friends_mark.
     */
    public void writeShareBooksFriendsMarks(List<ShareBooksFriendsMark.Raw> shareBooksFriendsMarks) throws IOException
    {
        checkMode(false);
        if (null == shareBooksFriendsMarks || 0 == shareBooksFriendsMarks.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_share_books_friends_mark");
        writer.writeVal(new TypeLiteral<List<ShareBooksFriendsMark.Raw>>()
        {
        }, shareBooksFriendsMarks);
    }

    /**
     * Wishes are written under bk_wish.
     */
    public void writeWishes(List<Wish.Raw> wishes) throws IOException
    {
        checkMode(false);
        if (null == wishes || 0 == wishes.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_wish");
        writer.writeVal(new TypeLiteral<List<Wish.Raw>>()
        {
        }, wishes);
    }

    /**
     * Wish charges are written under bk_wish_charge.
     */
    public void writeWishCharges(List<WishCharge.Raw> wishCharges) throws IOException
    {
        checkMode(false);
        if (null == wishCharges || 0 == wishCharges.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_wish_charge");
        writer.writeVal(new TypeLiteral<List<WishCharge.Raw>>()
        {
        }, wishCharges);
    }

    /**
     * Recycle-bin entries go under the short key bk_recycle.
     */
    public void writeRecycleBins(List<RecycleBin.Raw> recycleBins) throws IOException
    {
        checkMode(false);
        if (null == recycleBins || 0 == recycleBins.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_recycle");
        writer.writeVal(new TypeLiteral<List<RecycleBin.Raw>>()
        {
        }, recycleBins);
    }

    /**
     * Fixed finance products use bk_fixed_finance_product.
     */
    public void writeFixedFinanceProducts(List<FixedFinanceProduct.Raw> products) throws IOException
    {
        checkMode(false);
        if (null == products || 0 == products.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_fixed_finance_product");
        writer.writeVal(new TypeLiteral<List<FixedFinanceProduct.Raw>>()
        {
        }, products);
    }

    /**
     * Fund bill types are stored under bk_user_fund_bill, so the key and the type name differ.
     */
    public void writeFundBillTypes(List<FundBillType.Raw> types) throws IOException
    {
        checkMode(false);
        if (null == types || 0 == types.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_user_fund_bill");
        writer.writeVal(new TypeLiteral<List<FundBillType.Raw>>()
        {
        }, types);
    }

    /**
     * Expense charges use bk_expense_charge.
     */
    public void writeExpenseCharges(List<ExpenseCharge.Raw> charges) throws IOException
    {
        checkMode(false);
        if (null == charges || 0 == charges.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_expense_charge");
        writer.writeVal(new TypeLiteral<List<ExpenseCharge.Raw>>()
        {
        }, charges);
    }

    /**
     * Expense projects use bk_expense_project.
     */
    public void writeExpenseProjects(List<ExpenseProject.Raw> projects) throws IOException
    {
        checkMode(false);
        if (null == projects || 0 == projects.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_expense_project");
        writer.writeVal(new TypeLiteral<List<ExpenseProject.Raw>>()
        {
        }, projects);
    }

    /**
     * User images are written under bk_user_images.
     */
    public void writeUserImages(List<UserImages.Raw> images) throws IOException
    {
        checkMode(false);
        if (null == images || 0 == images.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_user_images");
        writer.writeVal(new TypeLiteral<List<UserImages.Raw>>()
        {
        }, images);
    }

    /**
     * This is the last writer in the class, but any order works, as long as each call falls
     * between writeCode and finishWrite.
     */
    public void writeFixedFinanceProductExtras(List<FixedFinanceProductExtra.Raw> extras) throws IOException
    {
        checkMode(false);
        if (null == extras || 0 == extras.size())
        {
            return;
        }
        writer.writeMore();
        writer.writeObjectField("bk_fixed_finance_product_extra");
        writer.writeVal(new TypeLiteral<List<FixedFinanceProductExtra.Raw>>()
        {
        }, extras);
    }
}
