package com.lanrerel.sql;

import com.lanrerel.db.Category;
import com.lanrerel.db.CategoryManager;
import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.DBReference;
import com.lanrerel.db.DBUtils;
import com.lanrerel.db.Database;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.DefaultDBReference;
import com.lanrerel.db.IDFactory;
import com.lanrerel.db.WrongDataException;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Misc;
import com.lanrerel.util.PatternExtractor;
import com.lanrerel.util.UniversalComparator;

import java.sql.Connection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Implementation for category entries that are structured in a hierarchy.
 * Categories can be registered for specific stores that use one of this
 * category.
 *
 * @param <T> Category implementing class
 */
public class CategoryStore<T extends Category<?> & DBEntry>
        extends WrappedDBClassStoreMapping<T> implements CategoryManager {

    /**
     * Topic can be used to map the column that refers to the parent category
     */
    public static final Object PARENT_CATEGORY_COLUMN = new Object();

    // hashtable for registered usage checks
    private Hashtable<DBClassStore<?>, PatternExtractor<Object, Filter<?>>> map =
            new Hashtable<DBClassStore<?>, PatternExtractor<Object, Filter<?>>>();

    /**
     * creates a category store for the specfied store and the specified parent category column
     *
     * @param store               the initialized DB store
     * @param parentCategoryIDColumn the column for the parent category IDs
     */
    public CategoryStore(DBClassStore<T> store, String parentCategoryIDColumn) {
        super(store);
        // The parent column is registered under this topic; isLeaf, getTopCategories and
        // getSubCategories filter on it.
        addTopicMapping(PARENT_CATEGORY_COLUMN, parentCategoryIDColumn);

        setDeleteEntriesIndividually(true);
    }

    @Override
    public boolean deleteEntry(Object id) throws DatabaseException {
        // Only a category that has no subcategories and is not used by any registered store can be
        // deleted; the leaf check runs first.
        DBReference ref = new DefaultDBReference(id, getEntryClass(), null);

        if (!isLeaf(ref)) {
            throw new WrongDataException("This category is not a leaf.");
        }
        if (isUsed(ref)) {
            throw new WrongDataException("This category is in use.");
        }

        return super.deleteEntry(id);
    }

    @Override
    public synchronized boolean isUsed(DBReference categoryRef)
            throws DatabaseException, IllegalArgumentException {
        // check type
        if (!categoryRef.getReferenceClass().equals(store.getEntryClass())) {
            throw new IllegalArgumentException(
                    "Not the expected category class: " +
                            categoryRef.getReferenceClass());
        }

        // 	check usage for each registered store
        for (DBClassStore<?> store : map.keySet()) {
            PatternExtractor<Object, Filter<?>> pe = map.get(store);
            // Raw Filter because the extractor's filter type is a wildcard.
            Filter filter = pe.extractPattern(categoryRef.getReferenceID());
            if (store.size(filter) > 0) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isLeaf(DBReference categoryRef)
            throws DatabaseException, IllegalArgumentException {
        // check type
        if (!categoryRef.getReferenceClass().equals(store.getEntryClass())) {
            throw new IllegalArgumentException(
                    "Not the expected category class: " +
                            categoryRef.getReferenceClass());
        }

        SQLMapFilter<Category<?>> filter = new SQLMapFilter<Category<?>>(
                getMappingForTopic(PARENT_CATEGORY_COLUMN),
                categoryRef.getReferenceID());
        // A category is a leaf when no row holds its ID in the parent column.
        return size(filter) == 0;
    }

    @Override
    public List<T> getTopCategories() throws DatabaseException {
        // Top-level categories are the rows whose parent column is null.
        SQLMapFilter<Category<?>> filter = new SQLMapFilter<Category<?>>(
                getMappingForTopic(PARENT_CATEGORY_COLUMN), SQLConstraint.IS_NULL);
        List<T> ret = getList(filter);
        // Sorted with the default UniversalComparator; getSubCategories returns its list unsorted.
        Collections.sort(ret, UniversalComparator.getDefaultInstance());
        return ret;
    }

    @Override
    public List<T> getSubCategories(DBReference categoryRef)
            throws DatabaseException {
        if (!categoryRef.getReferenceClass().equals(store.getEntryClass())) {
            throw new IllegalArgumentException(
                    "not the expected category type: " +
                            categoryRef.getReferenceClass());
        }
        SQLMapFilter<Category<?>> filter = new SQLMapFilter<Category<?>>(
                getMappingForTopic(PARENT_CATEGORY_COLUMN),
                categoryRef.getReferenceID());
        // Only direct children, one level down.
        return getList(filter);
    }

    @Override
    public Iterable<Object> getAllSubCategoryIDs(DBReference categoryRef)
            throws DatabaseException, IllegalArgumentException {
        if (!categoryRef.getReferenceClass().equals(store.getEntryClass())) {
            throw new IllegalArgumentException(
                    "not the expected category type: " +
                            categoryRef.getReferenceClass());
        }

        // The result includes the given category itself: for A with children B and C, and D under
        // B, it is {A, B, C, D}. The walk descends once per level and expects the parent links to
        // form a tree.
        HashSet<Object> set = new HashSet<Object>();
        set.add(categoryRef.getReferenceID());
        for (T c : getSubCategories(categoryRef)) {
            set.add(c.getID());
            for (Object id :
                    getAllSubCategoryIDs(DefaultDBReference.fromEntry(c))) {
                set.add(id);
            }
        }
        return set;
    }

    /**
     * short hand for {@link DBUtils#listEntries(DBClassStore, Filter)
     * DBUtils.listEntries(this,filter)}
     *
     * @param filter a specialized filter
     * @return
     * @throws DatabaseException
     */
    protected List<T> getList(Filter<? super T> filter)
            throws DatabaseException {
        return DBUtils.listEntries(this, filter);
    }

    @Override
    public synchronized <S extends DBEntry> PatternExtractor<Object, Filter<S>>
    registerCategoryUse(DBClassStore<S> store,
            PatternExtractor<Object, Filter<S>> filterCreator) {
        // Hashtable.put returns the previous extractor for this store, or null; registering a
        // store again replaces its extractor, and a null store or extractor throws
        // NullPointerException.
        return (PatternExtractor<Object, Filter<S>>) map.put(store, (PatternExtractor) filterCreator);
    }

    @Override
    public Collection<DBClassStore<?>> getCategoryUserStores() {
        // This is the live key view of the registration table, so later registrations show through
        // it.
        return map.keySet();
    }

    @Override
    public <S extends DBEntry> Filter<S> getCategoryUsageFilterFor(Class<S> type,
            Object categoryId) {
        // The first store whose entry class equals the type exactly is used; if several stores
        // share that class, which one comes first is not specified.
        for (DBClassStore<?> store : map.keySet()) {
            if (type.equals(store.getEntryClass())) {
                PatternExtractor<Object, Filter<?>> pe = map.get(store);
                return (Filter<S>) pe.extractPattern(categoryId);
            }
        }

        throw new IllegalArgumentException(
                type + " is not a registered category user");
    }

    /**
     * create a standard extractor for usage checks
     *
     * @param store the ID column is taken from the {@link MappingInfo}
     *              queried for this store's entry class
     * @param <T>
     * @return
     */
    public static <T extends DBEntry> PatternExtractor<Object, Filter<T>>
    createStandardExtractor(DBClassStore<T> store) {
        Database<?> db = store.getDatabase();
        MappingInfo mi = db.queryStoreForInterface(store.getEntryClass(),
                MappingInfo.class);
        // The user store's ID column is used as the column the filter compares with the category
        // ID.
        return createStandardExtractor(mi.getIDColumn(), store.getEntryClass());
    }

    /**
     * create one standard extractor for this type
     * that can be used for all categories
     *
     * @param categoryIdColumn
     * @param type             only used to determine correct return type
     * @return
     */
    public static <T extends DBEntry> PatternExtractor<Object, Filter<T>>
    createStandardExtractor(final String categoryIdColumn, Class<T> type) {
        // The extractor holds no state per category, so one instance serves every category ID.
        return new PatternExtractor<Object, Filter<T>>() {
            @Override
            public Filter<T> extractPattern(Object id) {
                // Matches rows whose categoryIdColumn equals the given ID.
                return new SQLMapFilter<T>(categoryIdColumn, id);
            }
        };
    }

    /**
     * Registers the specified store as category user with
     * the {@link CategoryManager} from the specified category class
     *
     * @param <T>
     * @param store            the store of the entries that use the specified category
     * @param categoryIdColumn the column that refers to the category id
     * @param categoryClass    the database must supply a {@link CategoryManager}
     *                         for this class
     * @throws IllegalArgumentException
     * @see CategoryManager#registerCategoryUse(DBClassStore, com.lanrerel.util.PatternExtractor)
     */
    public static <T extends DBEntry> void
    registerCategoryUser(DBClassStore<T> store, String categoryIdColumn,
            Class<? extends Category<?>> categoryClass) {
        // The manager is looked up through the category class, not the user store's class.
        CategoryManager manager = store.getDatabase()
                .queryStoreForInterface((Class<? extends DBEntry>) (Class<?>) categoryClass, CategoryManager.class);
        if (manager == null) { // check for correct type
            throw new IllegalArgumentException(
                    "type doesn't support CategoryManager: " + categoryClass);
        }

        manager.registerCategoryUse(store,
                createStandardExtractor(categoryIdColumn, store.getEntryClass()));
    }

    /**
     * creates a default mapper for the specified DB setup. The resulting
     * mapper only handles the category name and the parent category of
     * {@link Category.Entry} instances.
     *
     * @param <T>
     * @param db           the DB must be usable for the specified type
     * @param table        the one DB table
     * @param idColumn     the primary key column of the specified table
     * @param nameColumn   the category name column of the specified table
     * @param parentColumn the column referencing the parent column of the table "null" for top level entries
     * @param factory      generates new IDs if necessary
     * @param type         the class of all entries.To be useable out of the box,
     *                     this class must have a constructor with signature (Object.class,String.class,Category.Entry.class)
     * @return the default category mapper
     * @throws DatabaseException
     */
    public static <T extends Category.Entry>
    BaseRowMapper<T> createDefaultMapper(Database<Connection> db, String table,
            String idColumn, final String nameColumn, final String parentColumn,
            IDFactory factory, final Class<T> type) throws DatabaseException {
        // This mapper handles only the name and parent columns; other category properties are
        // neither read nor written.
        BaseRowMapper<T> mapper = new BaseRowMapper<T>(db, table, idColumn,
                nameColumn, factory, type) {
            @Override
            public T instantiate(RowItem row) throws Exception {
                Object parentID = row.getProperty(parentColumn);
                T parent = null;
                if (parentID != null) {
                    // The parent is loaded through the store for the same type, which in turn
                    // loads its own parent, so the whole ancestor chain is loaded.
                    parent = this.db.getStore(type).getEntry(parentID);
                }
                // Needs a constructor taking the ID, the name and the parent entry, with a null
                // parent for top-level categories.
                return Misc.create(type, row.getID(),
                        row.getProperty(nameColumn), parent);
            }

            @Override
            protected Map<String, Object> generateRowProperties(T entry)
                    throws WrongDataException {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(nameColumn, entry.getCategoryName());
                // The parent is stored by its ID, null for top-level categories; type.cast throws
                // ClassCastException when the parent is not of the mapped type.
                map.put(parentColumn, entry.getParentCategory() == null ? null :
                        ((Category.Entry) type.cast(
                                entry.getParentCategory())).getID());
                return map;
            }
        };
        return mapper;
    }
}
