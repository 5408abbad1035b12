package com.lormevio.accounting.service;

/**
 * Process-wide holder for the DAO singletons. Every DAO is built lazily on first request and then
 * reused for the life of the process.
 */
public class DaoManager2 {

    /**
     * Created eagerly during class initialisation, so getInstance() needs no locking and always
     * returns the same object.
     */
    private static final DaoManager2 instance = new DaoManager2();

    /**
     * Every field is volatile for the double-checked locking in the getters. Without it, another
     * thread could see a non-null reference before the constructor's writes are visible.
     */
    private volatile RecordDao accountBookDao;
    private volatile FundAccountDao fundAccountDao;
    private volatile ReportQueryDao chargeTypeDao;
    private volatile UserChargeDao userChargeDao;
    private volatile UserDao userDao;
    private volatile AutoConfigDao autoConfigDao;
    private volatile BudgetDao budgetDao;
    private volatile BooksTypeDao booksTypeDao;
    private volatile MemberDao reminderDao;
    private volatile MemberChargeDao extraDao;
    private volatile RemindDao creditDao;
    private volatile CreditExtraDao creditExtraDao;
    private volatile LoanOwedDao transferDao;
    private volatile UserExtraDao userExtraDao;
    private volatile SearchHistoryDao statisticsDao;
    private volatile CreditRepaymentDao creditRepaymentDao;
    private volatile TransferCycleDao loanDao;
    private volatile ShareBooksDao favoriteDao;
    private volatile ShareBooksMemberDao categoryDao;
    private volatile ShareBooksFriendsMarkDao bookDao;
    private volatile WishDao wishDao;
    private volatile WishChargeDao wishChargeDao;
    private volatile UserBillTypeDao attachmentDao;
    private volatile FixedFinanceProductDao backupDao;
    private volatile RecycleBinDao settingDao;
    private volatile FundBillTypeDao reminderRecordDao;
    private volatile ExpenseProjectDao expenseProjectDao;
    private volatile ExpenseChargeDao expenseChargeDao;
    private volatile com.lormevio.accounting.repository.impl.UserImagesRepository userImagesDao;
    private volatile ImageUploadDao shareDao;
    private volatile FixedFinanceProductExtraDao tradeDao;

    /**
     * Private so that the static instance is the only one. All getters lock on that single object.
     */
    private DaoManager2() {

    }

    public static DaoManager2 getInstance() {
        return instance;
    }

    /**
     * All other DAOs receive this one in their constructors, so it is usually the first one
     * created.
     */
    public RecordDao getAccountBookDao() {
        // The first check skips the lock once the field is set. The second check, inside the lock,
        // stops two threads that both saw null from each building an object.
        if (accountBookDao == null) {
            // All getters share the one monitor, so creating any DAO blocks creating any other.
            // Java monitors are reentrant, so a getter may call another getter while holding this
            // lock without deadlocking.
            synchronized (instance) {
                if (accountBookDao == null)
                    accountBookDao = new com.lormevio.accounting.repository.impl.SyncRepository();
            }
        }
        return accountBookDao;
    }

    /**
     * Built with the account book DAO from getAccountBookDao(), which may be created first inside
     * the same lock.
     */
    public FundAccountDao getFundAccountDao() {
        if (fundAccountDao == null) {
            synchronized (instance) {
                if (fundAccountDao == null) {
                    fundAccountDao = new com.lormevio.accounting.repository.impl.FundAccountRepository(getAccountBookDao());
                }
            }
        }
        return fundAccountDao;
    }

    public ReportQueryDao getChargeTypeDao() {
        if (chargeTypeDao == null) {
            synchronized (instance) {
                if (chargeTypeDao == null)
                    chargeTypeDao = new com.lormevio.accounting.repository.impl.ChargeStatisticsProvider();
            }
        }
        return chargeTypeDao;
    }

    /**
     * Needs both the account book DAO and the user DAO. Both are fetched while this lock is held,
     * which is only safe because the lock is reentrant.
     */
    public UserChargeDao getUserChargeDao() {
        if (userChargeDao == null) {
            synchronized (instance) {
                if (userChargeDao == null) {
                    userChargeDao = new com.lormevio.accounting.repository.impl.UserChargeStore(getAccountBookDao(), getUserDao());
                }
            }
        }
        return userChargeDao;
    }

    public UserDao getUserDao() {
        if (userDao == null) {
            synchronized (instance) {
                if (userDao == null) {
                    userDao = new com.lormevio.accounting.repository.impl.UserRepositoryImpl(getAccountBookDao());
                }
            }
        }
        return userDao;
    }

    public AutoConfigDao getAutoConfigDao() {
        if (autoConfigDao == null) {
            synchronized (instance) {
                if (autoConfigDao == null) {
                    autoConfigDao = new com.lormevio.accounting.repository.impl.AutoConfigRepository(getAccountBookDao());
                }
            }
        }
        return autoConfigDao;
    }

    public BudgetDao getBudgetDao() {
        if (budgetDao == null) {
            synchronized (instance) {
                if (budgetDao == null) {
                    budgetDao = new com.lormevio.accounting.repository.impl.BudgetStore(getAccountBookDao());
                }
            }
        }
        return budgetDao;
    }

    public BooksTypeDao getBooksTypeDao() {
        if (booksTypeDao == null) {
            synchronized (instance) {
                if (booksTypeDao == null) {
                    booksTypeDao = new com.lormevio.accounting.repository.impl.BooksTypeRepositoryImpl(getAccountBookDao());
                }
            }
        }
        return booksTypeDao;
    }

    public MemberDao getReminderDao() {
        if (reminderDao == null) {
            synchronized (instance) {
                if (reminderDao == null) {
                    reminderDao = new com.lormevio.accounting.repository.impl.MemberDataSource(getAccountBookDao());
                }
            }
        }
        return reminderDao;
    }

    public MemberChargeDao getExtraDao() {
        if (extraDao == null) {
            synchronized (instance) {
                if (extraDao == null) {
                    extraDao = new com.lormevio.accounting.repository.impl.MemberChargeMerger(getAccountBookDao());
                }
            }
        }
        return extraDao;
    }

    public RemindDao getCreditDao() {
        if (creditDao == null) {
            synchronized (instance) {
                if (creditDao == null) {
                    creditDao = new com.lormevio.accounting.repository.impl.RemindRepositoryImpl(getAccountBookDao());
                }
            }
        }
        return creditDao;
    }

    /**
     * Depends on getUserChargeDao(), which in turn builds the user DAO. A first call here can
     * therefore create up to four objects under one lock.
     */
    public CreditExtraDao getCreditExtraDao() {
        if (creditExtraDao == null) {
            synchronized (instance) {
                if (creditExtraDao == null) {
                    creditExtraDao = new com.lormevio.accounting.repository.impl.CreditExtraRepository(getAccountBookDao(), getUserChargeDao());
                }
            }
        }
        return creditExtraDao;
    }

    public LoanOwedDao getTransferDao() {
        if (transferDao == null) {
            synchronized (instance) {
                if (transferDao == null) {
                    transferDao = new com.lormevio.accounting.repository.impl.LoanOwedRepositoryImpl(getAccountBookDao());
                }
            }
        }
        return transferDao;
    }

    /**
     * Takes no constructor dependencies, unlike most DAOs here.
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

    /**
     * Takes no constructor dependencies.
     */
    public SearchHistoryDao getStatisticsDao() {
        if (statisticsDao == null) {
            synchronized (instance) {
                if (statisticsDao == null) {
                    statisticsDao = new com.lormevio.accounting.repository.impl.SearchHistoryRepositoryImpl();
                }
            }
        }
        return statisticsDao;
    }

    public CreditRepaymentDao getCreditRepaymentDao() {
        if (creditRepaymentDao == null) {
            synchronized (instance) {
                if (creditRepaymentDao == null) {
                    creditRepaymentDao = new com.lormevio.accounting.repository.impl.CreditRepaymentRepository(getAccountBookDao());
                }
            }
        }
        return creditRepaymentDao;
    }

    public TransferCycleDao getLoanDao() {
        if (loanDao == null) {
            synchronized (instance) {
                if (loanDao == null) {
                    loanDao = new com.lormevio.accounting.repository.impl.TransferCycleStore(getAccountBookDao());
                }
            }
        }
        return loanDao;
    }

    public ShareBooksDao getFavoriteDao() {
        if (favoriteDao == null) {
            synchronized (instance) {
                if (favoriteDao == null) {
                    favoriteDao = new com.lormevio.accounting.repository.impl.ShareBooksRepositoryImpl(getAccountBookDao());
                }
            }
        }
        return favoriteDao;
    }

    public ShareBooksMemberDao getCategoryDao() {
        if (categoryDao == null) {
            synchronized (instance) {
                if (categoryDao == null) {
                    categoryDao = new com.lormevio.accounting.repository.impl.DbShareBooksMemberService(getAccountBookDao());
                }
            }
        }
        return categoryDao;
    }

    public ShareBooksFriendsMarkDao getBookDao() {
        if (bookDao == null) {
            synchronized (instance) {
                if (bookDao == null) {
                    bookDao = new com.lormevio.accounting.repository.impl.ShareBooksFriendsMarkRepositoryImpl(getAccountBookDao());
                }
            }
        }
        return bookDao;
    }

    public WishDao getWishDao() {
        if (wishDao == null) {
            synchronized (instance) {
                if (wishDao == null) {
                    wishDao = new com.lormevio.accounting.repository.impl.WishRepositoryImpl(getAccountBookDao());
                }
            }
        }
        return wishDao;
    }

    public WishChargeDao getWishChargeDao() {
        if (wishChargeDao == null) {
            synchronized (instance) {
                if (wishChargeDao == null) {
                    wishChargeDao = new com.lormevio.accounting.repository.impl.WishChargeRepositoryImpl(getAccountBookDao());
                }
            }
        }
        return wishChargeDao;
    }

    public UserBillTypeDao getAttachmentDao() {
        if (attachmentDao == null) {
            synchronized (instance) {
                if (attachmentDao == null) {
                    attachmentDao = new com.lormevio.accounting.repository.impl.BillTypeServiceImpl(getAccountBookDao());
                }
            }
        }
        return attachmentDao;
    }

    public FixedFinanceProductDao getBackupDao() {
        if (backupDao == null) {
            synchronized (instance) {
                if (backupDao == null) {
                    backupDao = new com.lormevio.accounting.repository.impl.FixedFinanceProductStore(getAccountBookDao());
                }
            }
        }
        return backupDao;
    }

    public RecycleBinDao getSettingDao() {
        if (settingDao == null) {
            synchronized (instance) {
                if (settingDao == null) {
                    settingDao = new com.lormevio.accounting.repository.impl.RecycleBinServiceImpl(getAccountBookDao());
                }
            }
        }
        return settingDao;
    }

    public FundBillTypeDao getReminderRecordDao() {
        if (reminderRecordDao == null) {
            synchronized (instance) {
                if (reminderRecordDao == null) {
                    reminderRecordDao = new com.lormevio.accounting.repository.impl.FundBillTypeRepositoryImpl(getAccountBookDao());
                }
            }
        }
        return reminderRecordDao;
    }

    public ExpenseProjectDao getExpenseProjectDao() {
        if (expenseProjectDao == null) {
            synchronized (instance) {
                if (expenseProjectDao == null) {
                    expenseProjectDao = new com.lormevio.accounting.repository.impl.ExpenseProjectStore(getAccountBookDao());
                }
            }
        }
        return expenseProjectDao;
    }

    public ExpenseChargeDao getExpenseChargeDao() {
        if (expenseChargeDao == null) {
            synchronized (instance) {
                if (expenseChargeDao == null) {
                    expenseChargeDao = new com.lormevio.accounting.repository.impl.ExpenseChargeRepo(getAccountBookDao());
                }
            }
        }
        return expenseChargeDao;
    }

    /**
     * The field is declared with the concrete repository type, but this getter returns the
     * interface. That class must keep implementing UserImagesDao or this line stops compiling.
     */
    public UserImagesDao getUserImagesDao() {
        if (userImagesDao == null) {
            synchronized (instance) {
                if (userImagesDao == null) {
                    userImagesDao = new com.lormevio.accounting.repository.impl.UserImagesRepository(getAccountBookDao());
                }
            }
        }
        return userImagesDao;
    }

    /**
     * Takes no constructor dependencies.
     */
    public ImageUploadDao getShareDao() {
        if (shareDao == null) {
            synchronized (instance) {
                if (shareDao == null) {
                    shareDao = new com.lormevio.accounting.repository.impl.ImageUploadManager();
                }
            }
        }
        return shareDao;
    }

    public FixedFinanceProductExtraDao getTradeDao() {
        if (tradeDao == null) {
            synchronized (instance) {
                if (tradeDao == null) {
                    tradeDao = new com.lormevio.accounting.repository.impl.FixedFinanceExtraStore(getAccountBookDao());
                }
            }
        }
        return tradeDao;
    }
}
