/*
 * Models a category tree in which each category has a name, a parent link and subcategories
 * computed for a context object. Adapter is an in-memory version that keeps its children in a
 * Vector. Its static helpers walk parent chains upward (path names, top category, ancestor test,
 * cycle check) or descend through getSubCategories (pre-order iteration, recursive collection).
 * Entry is a database entry whose subcategories come from a CategoryManager, obtained through the
 * Database passed as the context. Both setParentCategory methods reject a parent whose chain would
 * loop back to the category.
 */
package com.lanrerel.db;

import com.lanrerel.Warning;
import com.lanrerel.util.AbstractIterator;
import com.lanrerel.util.DetailedString;
import com.lanrerel.util.Misc;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * An interface implemented by objects of a category which represent a logical
 * or real-world taxonomies.
 */
public interface Category<T> {
    public String getCategoryName();

    public Category<T> getParentCategory();

    public List<? extends Category<T>> getSubCategories(T context) throws IOException;

    public static class Adapter<T> implements Category<T>, DetailedString, Serializable {
        private static final long serialVersionUID = -1105294536447785142L;
        private String name;
        private Category<T> parent;
        /**
         * getSubCategories returns this Vector itself rather than a copy, so changes made by
         * callers change this category's children.
         */
        private final Vector<Category<T>> children = new Vector<Category<T>>();

        public Adapter(String name, Category<T> parent, Collection<? extends Category<T>> children) {
            super();
            this.name = name;
            this.parent = parent;
            // The constructor runs no cycle check and does not set the children's parents. A null
            // children collection makes addAll throw NullPointerException.
            this.children.addAll(children);
        }

        @Override
        public String toString() {
            return getCategoryName();
        }

        @Override
        public String toDetailedString() {
            return getPathName(this);
        }

        protected synchronized void setCategoryName(String name) {
            this.name = name;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        protected synchronized void setParentCategory(Category<T> parent) throws IllegalArgumentException {
            // The check runs before the assignment, so a rejected parent leaves the old parent in
            // place.
            checkForCircularReferenceInParent(this, parent);
            this.parent = parent;
        }

        @Override
        public String getCategoryName() {
            return name;
        }

        @Override
        public Category<T> getParentCategory() {
            return parent;
        }

        @Override
        public List<? extends Category<T>> getSubCategories(T context) throws IOException {
            return children;
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        @Warning("if this instance of the given elements are not mutable, you must ensure yourself that the parent of the elements is this instance.")
        public synchronized void setChildren(Collection<Category<T>> col) {
            children.clear();
            // A child's parent is reset to this category only when both are MutableCategory
            // instances. Other children keep whatever parent they already had.
            boolean flag = (this instanceof MutableCategory);
            for (Category<T> c : col) {
                children.add(c);
                if (flag && (c instanceof MutableCategory)) {
                    ((MutableCategory) c).setParentCategory((MutableCategory) this);
                }
            }
        }

        @Override
        public int hashCode() {
            // The hash combines name and parent but not the children, and parent.hashCode recurses
            // up the ancestor chain. This matches equals, which compares class, name and parent.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            result = prime * result + ((parent == null) ? 0 : parent.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Category.Adapter<?> other = (Category.Adapter<?>) obj;
            if (!Misc.same(name, other.name)) {
                return false;
            }
            if (!Misc.same(parent, other.parent)) {
                return false;
            }
            return true;
        }

        public static String getPathName(Category<?> c) {
            // With the default separator, root "A" with child "B" gives "A->B".
            return getPathName(c, "->");
        }

        public static Category<?> getTopCategory(Category<?> c) {
            // Recurses up the parent chain and relies on that chain being acyclic.
            if (c.getParentCategory() == null) {
                return c;
            } else {
                return getTopCategory(c.getParentCategory());
            }
        }

        public static String getPathName(Category<?> c, String separator) {
            // Collects from c up to the root, then appends the names in reverse so the root comes
            // first.
            ArrayList<Category<?>> list = new ArrayList<Category<?>>();
            list.add(c);
            while (c.getParentCategory() != null) {
                c = c.getParentCategory();
                list.add(c);
            }
            StringBuilder sb = new StringBuilder();
            for (int i = list.size() - 1; i >= 0; i--) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(list.get(i).getCategoryName());
            }
            return sb.toString();
        }

        public static <T> ArrayList<Category<T>> getPath(Category<T> c) {
            ArrayList<Category<T>> list = new ArrayList<Category<T>>();
            list.add(c);
            while (c.getParentCategory() != null) {
                c = c.getParentCategory();
                // Each ancestor is inserted at index 0, so a category C with parent B and
                // grandparent A gives [A, B, C].
                list.add(0, c);
            }
            return list;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public static void checkForCircularReferenceInParent(Category<?> category, Category<?> parent) {
            // The set is seeded with the category itself, and every step up from the proposed
            // parent is checked against it. For example, if A is a child of B, making A the parent
            // of B gives set {B}, then A is added, then A's parent B is found and the method
            // throws. Because HashSet uses equals, an equal but distinct category also counts as a
            // cycle.
            HashSet<Category<?>> set = new HashSet<Category<?>>();
            set.add(category);
            Category<?> c = parent;
            while (c != null) {
                if (set.contains(c)) {
                    throw new IllegalArgumentException("circular reference in parent");
                }
                set.add(c);
                c = c.getParentCategory();
            }
        }

        public static <T> List<Category<T>> listAll(Collection<? extends Category<T>> topCategories, T context) {
            ArrayList<Category<T>> list = new ArrayList<Category<T>>();
            for (Category<T> category : topCategories) {
                // Results are concatenated without removing duplicates, so a category reachable
                // from two top categories appears twice.
                list.addAll(AbstractIterator.list(iterate(category, context)));
            }
            return list;
        }

        public static <T> Iterator<Category<T>> iterate(Category<T> category, T context) {
            return iterate(Collections.singletonList(category), context);
        }

        public static <T> Iterator<Category<T>> iterate(final List<? extends Category<T>> categoryList,
                final T context) {
            AbstractIterator<Category<T>> ai = new AbstractIterator<Category<T>>() {
                // The input list is copied so the caller's list stays unchanged. This copy grows
                // while it is walked.
                ArrayList<Category<T>> list = new ArrayList<Category<T>>(categoryList);
                int i = 0;

                @SuppressWarnings({"unchecked", "rawtypes"})
                @Override
                protected Category<T> getNextElement() throws Exception {
                    if (i < list.size()) {
                        Category<T> c = list.get(i);
                        // Children are inserted right after the current element, which makes the
                        // walk depth-first pre-order. For example, A with children A1 (which has
                        // child X) and A2 yields A, A1, X, A2. There is no visited check, so a
                        // cycle among subcategories would never end.
                        list.addAll(++i, c.getSubCategories(context));
                        return c;
                    } else {
                        return null;
                    }
                }
            };
            ai.setPropagateException(true);
            return ai;
        }

        public static <T> ArrayList<Category<T>> getAllChildren(Category<T> category, T context) throws IOException {
            return addAllChildrenFrom(category, context, new ArrayList<Category<T>>());
        }

        public static <T> ArrayList<Category<T>> addAllChildrenFrom(Category<T> category, T context,
                ArrayList<Category<T>> list) throws IOException {
            // Depth-first. The starting category is not added, and a category already in the list
            // (by equals) is skipped with its subtree, which also stops repeated subtrees and
            // cycles. Each contains check scans the list linearly.
            for (Category<T> c : category.getSubCategories(context)) {
                if (list.contains(c)) {
                    continue;
                }
                list.add(c);
                addAllChildrenFrom(c, context, list);
            }
            return list;
        }

        public static <T> boolean isParent(Category<T> parent, Category<T> child) {
            // Starts at the child's parent, so a category is never its own parent. It returns true
            // for any ancestor, not only the direct one.
            Category<T> c = child.getParentCategory();
            while (c != null) {
                if (parent.equals(c)) {
                    return true;
                }
                c = c.getParentCategory();
            }
            return false;
        }
    }

    public static abstract class Entry extends AbstractDBEntry implements Category<Database<?>>, DetailedString {
        private static final long serialVersionUID = 1716368513181910705L;
        private String name;
        private Category<Database<?>> parent;

        public Entry(Object id, String categoryName, Category<Database<?>> parent) {
            super(id);
            this.name = categoryName;
            this.parent = parent;
        }

        @Override
        public String getCategoryName() {
            return name;
        }

        @Override
        public String toString() {
            return getCategoryName();
        }

        @Override
        public String toDetailedString() {
            return Category.Adapter.getPathName(this);
        }

        @Override
        public Category<Database<?>> getParentCategory() {
            return parent;
        }

        protected synchronized void setCategoryName(String name) {
            this.name = name;
        }

        protected synchronized void setParentCategory(Category<Database<?>> parent)
                throws IllegalArgumentException {
            // Same cycle check as Adapter, so a rejected parent leaves the current one.
            Category.Adapter.checkForCircularReferenceInParent(this, parent);
            this.parent = parent;
        }

        @SuppressWarnings("unchecked")
        @Override
        public List<? extends Category<Database<?>>> getSubCategories(Database<?> context) throws IOException {
            // The context must be non-null. The manager is looked up by this entry's runtime
            // class, and subcategories are fetched by a reference built from this entry. The final
            // cast is unchecked.
            CategoryManager cmanager = context.queryStoreForInterface(this.getClass(), CategoryManager.class);
            List<? extends Category<?>> list = cmanager.getSubCategories(DefaultDBReference.fromEntry(this));
            return (List<? extends Category<Database<?>>>) (List<?>) list;
        }
    }

}
