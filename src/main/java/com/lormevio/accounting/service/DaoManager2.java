/*
 * Hands out one shared instance of each data access object, creating each lazily on its first
 * request. Every getter uses double-checked locking: a volatile field is read without locking, and
 * only when it is null does the getter take the monitor of the single DaoManager2 instance, test
 * again and construct the concrete repository. Most repositories receive the record DAO, and some
 * also the user or user-charge DAO, through the matching getters, so requesting one object can
 * create its dependencies first. Since every getter locks the same monitor and Java monitors are
 * reentrant, these nested creations never wait on themselves.
 */
package com.lormevio.accounting.service;

public class DaoManager2 {

    /**
     * Built during class initialization, which the JVM runs once under its own lock, so
     * getInstance needs no synchronization; this object is also the monitor every lazy getter
     * locks.
     */
    private static final DaoManager2 instance = new DaoManager2();

    /**
     * Shared dependency passed to most repositories below. Like every field here it is volatile,
     * which double-checked locking needs: without it, a thread skipping the lock could see a
     * non-null reference before it sees the object's construction.
     */
    private volatile RecordDao recordDao;
    private volatile FundAccountDao fundAccountDao;
    private volatile ReportQueryDao reportQueryDao;
    private volatile UserChargeDao userChargeDao;
    /**
     * Also handed to the user-charge repository, so it may first be created from inside
     * getUserChargeDao rather than by a direct call.
     */
    private volatile UserDao userDao;
    private volatile AutoConfigDao autoConfigDao;
    private volatile BudgetDao budgetDao;
    private volatile BooksTypeDao booksTypeDao;
    private volatile MemberDao memberDao;
    private volatile MemberChargeDao memberChargeDao;
    private volatile RemindDao remindDao;
    private volatile CreditExtraDao creditExtraDao;
    private volatile LoanOwedDao loanOwedDao;
    private volatile UserExtraDao userExtraDao;
    private volatile SearchHistoryDao searchHistoryDao;
    private volatile CreditRepaymentDao creditRepaymentDao;
    private volatile TransferCycleDao transferCycleDao;
    private volatile ShareBooksDao shareBooksDao;
    private volatile ShareBooksMemberDao shareBooksMemberDao;
    private volatile ShareBooksFriendsMarkDao shareBooksFriendsMarkDao;
    private volatile WishDao wishDao;
    private volatile WishChargeDao wishChargeDao;
    private volatile UserBillTypeDao userBillTypeDao;
    private volatile FixedFinanceProductDao fixedFinanceProductDao;
    private volatile RecycleBinDao recycleBinDao;
    private volatile FundBillTypeDao fundBillTypeDao;
    private volatile ExpenseProjectDao expenseProjectDao;
    private volatile ExpenseChargeDao expenseChargeDao;
    /**
     * Typed as the concrete repository, unlike the interface-typed fields around it;
     * getUserImagesDao returns it as UserImagesDao, which compiles only because that class
     * implements the interface.
     */
    private volatile com.lormevio.accounting.repository.impl.UserImagesRepository userImagesDao;
    private volatile ImageUploadDao imageUploadDao;
    private volatile FixedFinanceProductExtraDao fixedFinanceProductExtraDao;

    /**
     * Private and empty, so the static instance is the only DaoManager2 and no DAO is built until
     * its getter runs.
     */
    private DaoManager2() {

    }

    /**
     * Returns the same object on every call and creates no DAO itself.
     */
    public static DaoManager2 getInstance() {
        return instance;
    }

    /**
     * Builds the record repository with no arguments and calls no other getter, so any getter can
     * call it while already holding the lock.
     */
    public RecordDao getRecordDao() {
        // Fast path: once the field is set, callers return without touching the lock.
        if (recordDao == null) {
            // One monitor guards all the fields here, so two threads creating different DAOs for
            // the first time run one after the other.
            synchronized (instance) {
                // Second test under the lock: a thread that waited while another created the
                // object finds it set and does not build a second copy that would replace the one
                // already handed out.
                if (recordDao == null)
                    recordDao = new com.lormevio.accounting.repository.impl.SyncRepository();
            }
        }
        // Rereads the volatile field, which by now holds the object built here or by another
        // thread.
        return recordDao;
    }

    /**
     * Built with the record DAO from getRecordDao(), which may be created first inside
     * the same lock.
     */
    public FundAccountDao getFundAccountDao() {
        if (fundAccountDao == null) {
            synchronized (instance) {
                if (fundAccountDao == null) {
                    fundAccountDao = new com.lormevio.accounting.repository.impl.FundAccountRepository(getRecordDao());
                }
            }
        }
        return fundAccountDao;
    }

    /**
     * Built with no arguments, so unlike most repositories here it shares nothing through this
     * manager.
     */
    public ReportQueryDao getReportQueryDao() {
        if (reportQueryDao == null) {
            synchronized (instance) {
                if (reportQueryDao == null)
                    reportQueryDao = new com.lormevio.accounting.repository.impl.ChargeStatisticsProvider();
            }
        }
        return reportQueryDao;
    }

    /**
     * Needs both the record DAO and the user DAO. Both are fetched while this lock is held,
     * which is only safe because the lock is reentrant.
     */
    public UserChargeDao getUserChargeDao() {
        if (userChargeDao == null) {
            synchronized (instance) {
                if (userChargeDao == null) {
                    // Arguments are evaluated left to right, so on a fresh manager this line
                    // creates the record DAO, then the user DAO, then the user-charge repository.
                    userChargeDao = new com.lormevio.accounting.repository.impl.UserChargeStore(getRecordDao(), getUserDao());
                }
            }
        }
        return userChargeDao;
    }

    /**
     * Reached directly or through getUserChargeDao; either way the first call builds the user
     * repository with the shared record DAO.
     */
    public UserDao getUserDao() {
        if (userDao == null) {
            synchronized (instance) {
                if (userDao == null) {
                    userDao = new com.lormevio.accounting.repository.impl.UserRepositoryImpl(getRecordDao());
                }
            }
        }
        return userDao;
    }

    /**
     * The record DAO is the only argument, so creating the auto-config repository never creates
     * the user or user-charge DAO.
     */
    public AutoConfigDao getAutoConfigDao() {
        if (autoConfigDao == null) {
            synchronized (instance) {
                if (autoConfigDao == null) {
                    autoConfigDao = new com.lormevio.accounting.repository.impl.AutoConfigRepository(getRecordDao());
                }
            }
        }
        return autoConfigDao;
    }

    /**
     * Budget repository likewise takes only the record DAO.
     */
    public BudgetDao getBudgetDao() {
        if (budgetDao == null) {
            synchronized (instance) {
                if (budgetDao == null) {
                    budgetDao = new com.lormevio.accounting.repository.impl.BudgetStore(getRecordDao());
                }
            }
        }
        return budgetDao;
    }

    public BooksTypeDao getBooksTypeDao() {
        if (booksTypeDao == null) {
            synchronized (instance) {
                if (booksTypeDao == null) {
                    booksTypeDao = new com.lormevio.accounting.repository.impl.BooksTypeRepositoryImpl(getRecordDao());
                }
            }
        }
        return booksTypeDao;
    }

    public MemberDao getMemberDao() {
        if (memberDao == null) {
            synchronized (instance) {
                if (memberDao == null) {
                    memberDao = new com.lormevio.accounting.repository.impl.MemberDataSource(getRecordDao());
                }
            }
        }
        return memberDao;
    }

    public MemberChargeDao getMemberChargeDao() {
        if (memberChargeDao == null) {
            synchronized (instance) {
                if (memberChargeDao == null) {
                    memberChargeDao = new com.lormevio.accounting.repository.impl.MemberChargeMerger(getRecordDao());
                }
            }
        }
        return memberChargeDao;
    }

    public RemindDao getRemindDao() {
        if (remindDao == null) {
            synchronized (instance) {
                if (remindDao == null) {
                    remindDao = new com.lormevio.accounting.repository.impl.RemindRepositoryImpl(getRecordDao());
                }
            }
        }
        return remindDao;
    }

    /**
     * Deepest chain in this class. On a fresh manager: this getter locks, getRecordDao creates the
     * record DAO, getUserChargeDao locks again and reuses it, getUserDao creates the user DAO,
     * then the user-charge DAO and last the credit-extra repository are built, four objects in
     * all, with the monitor held up to three levels deep.
     */
    public CreditExtraDao getCreditExtraDao() {
        if (creditExtraDao == null) {
            synchronized (instance) {
                if (creditExtraDao == null) {
                    creditExtraDao = new com.lormevio.accounting.repository.impl.CreditExtraRepository(getRecordDao(), getUserChargeDao());
                }
            }
        }
        return creditExtraDao;
    }

    public LoanOwedDao getLoanOwedDao() {
        if (loanOwedDao == null) {
            synchronized (instance) {
                if (loanOwedDao == null) {
                    loanOwedDao = new com.lormevio.accounting.repository.impl.LoanOwedRepositoryImpl(getRecordDao());
                }
            }
        }
        return loanOwedDao;
    }

    /**
     * Built with no arguments, like the search-history and image-upload objects, so it does not
     * create the record DAO.
     */
    public UserExtraDao getUserExtraDao() {
        if (userExtraDao == null) {
            synchronized (instance) {
                if (userExtraDao == null) {
                    userExtraDao = new com.lormevio.accounting.repository.impl.UserExtraRepository();
                }
            }
        }
        return userExtraDao;
    }

    public SearchHistoryDao getSearchHistoryDao() {
        if (searchHistoryDao == null) {
            synchronized (instance) {
                if (searchHistoryDao == null) {
                    searchHistoryDao = new com.lormevio.accounting.repository.impl.SearchHistoryRepositoryImpl();
                }
            }
        }
        return searchHistoryDao;
    }

    /**
     * Takes only the record DAO; it is not given the user-charge DAO, although CreditRepaymentDao
     * methods take UserCharge values.
     */
    public CreditRepaymentDao getCreditRepaymentDao() {
        if (creditRepaymentDao == null) {
            synchronized (instance) {
                if (creditRepaymentDao == null) {
                    creditRepaymentDao = new com.lormevio.accounting.repository.impl.CreditRepaymentRepository(getRecordDao());
                }
            }
        }
        return creditRepaymentDao;
    }

    public TransferCycleDao getTransferCycleDao() {
        if (transferCycleDao == null) {
            synchronized (instance) {
                if (transferCycleDao == null) {
                    transferCycleDao = new com.lormevio.accounting.repository.impl.TransferCycleStore(getRecordDao());
                }
            }
        }
        return transferCycleDao;
    }

    /**
     * The share-book repositories below each receive the same record DAO object, the one held in
     * recordDao.
     */
    public ShareBooksDao getShareBooksDao() {
        if (shareBooksDao == null) {
            synchronized (instance) {
                if (shareBooksDao == null) {
                    shareBooksDao = new com.lormevio.accounting.repository.impl.ShareBooksRepositoryImpl(getRecordDao());
                }
            }
        }
        return shareBooksDao;
    }

    public ShareBooksMemberDao getShareBooksMemberDao() {
        if (shareBooksMemberDao == null) {
            synchronized (instance) {
                if (shareBooksMemberDao == null) {
                    shareBooksMemberDao = new com.lormevio.accounting.repository.impl.DbShareBooksMemberService(getRecordDao());
                }
            }
        }
        return shareBooksMemberDao;
    }

    public ShareBooksFriendsMarkDao getShareBooksFriendsMarkDao() {
        if (shareBooksFriendsMarkDao == null) {
            synchronized (instance) {
                if (shareBooksFriendsMarkDao == null) {
                    shareBooksFriendsMarkDao = new com.lormevio.accounting.repository.impl.ShareBooksFriendsMarkRepositoryImpl(getRecordDao());
                }
            }
        }
        return shareBooksFriendsMarkDao;
    }

    /**
     * Wish and wish-charge repositories are created independently; requesting one never creates
     * the other.
     */
    public WishDao getWishDao() {
        if (wishDao == null) {
            synchronized (instance) {
                if (wishDao == null) {
                    wishDao = new com.lormevio.accounting.repository.impl.WishRepositoryImpl(getRecordDao());
                }
            }
        }
        return wishDao;
    }

    public WishChargeDao getWishChargeDao() {
        if (wishChargeDao == null) {
            synchronized (instance) {
                if (wishChargeDao == null) {
                    wishChargeDao = new com.lormevio.accounting.repository.impl.WishChargeRepositoryImpl(getRecordDao());
                }
            }
        }
        return wishChargeDao;
    }

    public UserBillTypeDao getUserBillTypeDao() {
        if (userBillTypeDao == null) {
            synchronized (instance) {
                if (userBillTypeDao == null) {
                    userBillTypeDao = new com.lormevio.accounting.repository.impl.BillTypeServiceImpl(getRecordDao());
                }
            }
        }
        return userBillTypeDao;
    }

    public FixedFinanceProductDao getFixedFinanceProductDao() {
        if (fixedFinanceProductDao == null) {
            synchronized (instance) {
                if (fixedFinanceProductDao == null) {
                    fixedFinanceProductDao = new com.lormevio.accounting.repository.impl.FixedFinanceProductStore(getRecordDao());
                }
            }
        }
        return fixedFinanceProductDao;
    }

    /**
     * Recycle-bin repository gets the record DAO and none of the other DAOs through this manager.
     */
    public RecycleBinDao getRecycleBinDao() {
        if (recycleBinDao == null) {
            synchronized (instance) {
                if (recycleBinDao == null) {
                    recycleBinDao = new com.lormevio.accounting.repository.impl.RecycleBinServiceImpl(getRecordDao());
                }
            }
        }
        return recycleBinDao;
    }

    public FundBillTypeDao getFundBillTypeDao() {
        if (fundBillTypeDao == null) {
            synchronized (instance) {
                if (fundBillTypeDao == null) {
                    fundBillTypeDao = new com.lormevio.accounting.repository.impl.FundBillTypeRepositoryImpl(getRecordDao());
                }
            }
        }
        return fundBillTypeDao;
    }

    /**
     * Expense project and expense charge repositories are created separately, each with only the
     * record DAO.
     */
    public ExpenseProjectDao getExpenseProjectDao() {
        if (expenseProjectDao == null) {
            synchronized (instance) {
                if (expenseProjectDao == null) {
                    expenseProjectDao = new com.lormevio.accounting.repository.impl.ExpenseProjectStore(getRecordDao());
                }
            }
        }
        return expenseProjectDao;
    }

    public ExpenseChargeDao getExpenseChargeDao() {
        if (expenseChargeDao == null) {
            synchronized (instance) {
                if (expenseChargeDao == null) {
                    expenseChargeDao = new com.lormevio.accounting.repository.impl.ExpenseChargeRepo(getRecordDao());
                }
            }
        }
        return expenseChargeDao;
    }

    /**
     * The null test and assignment use the concrete-typed field; the returned reference is widened
     * to UserImagesDao.
     */
    public UserImagesDao getUserImagesDao() {
        if (userImagesDao == null) {
            synchronized (instance) {
                if (userImagesDao == null) {
                    userImagesDao = new com.lormevio.accounting.repository.impl.UserImagesRepository(getRecordDao());
                }
            }
        }
        return userImagesDao;
    }

    /**
     * The image upload manager takes no arguments, so calling this never creates the record DAO.
     */
    public ImageUploadDao getImageUploadDao() {
        if (imageUploadDao == null) {
            synchronized (instance) {
                if (imageUploadDao == null) {
                    imageUploadDao = new com.lormevio.accounting.repository.impl.ImageUploadManager();
                }
            }
        }
        return imageUploadDao;
    }

    /**
     * Receives the record DAO but not the fixed-finance product DAO from
     * getFixedFinanceProductDao.
     */
    public FixedFinanceProductExtraDao getFixedFinanceProductExtraDao() {
        if (fixedFinanceProductExtraDao == null) {
            synchronized (instance) {
                if (fixedFinanceProductExtraDao == null) {
                    fixedFinanceProductExtraDao = new com.lormevio.accounting.repository.impl.FixedFinanceExtraStore(getRecordDao());
                }
            }
        }
        return fixedFinanceProductExtraDao;
    }
}
