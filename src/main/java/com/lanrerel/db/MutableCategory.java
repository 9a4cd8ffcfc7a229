package com.lanrerel.db;

import com.lanrerel.util.InconsistentContentException;
import com.lanrerel.util.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * A Category that can be edited.
 */
public interface MutableCategory<T> extends Category<T> {

  /**
   * Sets the parent node.
   * @param parent new category; or null if this is also a new root
   * @throws IllegalArgumentException generated for example if setting
   *    this category's parent would lead to circular dependencies.
   */
  public void setParentCategory(MutableCategory<T> parent) throws IllegalArgumentException;

  /**
   * Narrows the return type so callers get an editable parent without casting.
   */
  @Override
  public MutableCategory<T> getParentCategory();
  
  @Override
  public List<? extends MutableCategory<T>> getSubCategories(T context) throws IOException;

  /**
   * Implements many of the MutableCategory methods by forwarding
   * calls directly to the super class.
   */
  public static class Adapter<T> extends Category.Adapter<T> implements MutableCategory<T> {

    private static final long serialVersionUID = -8743061426919522428L;

    public Adapter(String name, MutableCategory<T> parent,
        Collection<? extends MutableCategory<T>> children) {
      super(name, parent, children);
    }

    @Override
    public synchronized void setParentCategory(MutableCategory<T> parent) {
      // Locks this instance around the parent change, as setChildren does.
      super.setParentCategory(parent);
    }

    @Override
    public MutableCategory<T> getParentCategory() {
      // This cast is unchecked. It holds because this class's constructor and setParentCategory
      // accept only MutableCategory parents.
      return (MutableCategory<T>) super.getParentCategory();
    }

    @Override
    public List<? extends MutableCategory<T>> getSubCategories(T context) throws IOException {
      return (List<? extends MutableCategory<T>>) super.getSubCategories(context);
    }

    @Override
    public synchronized void setChildren(Collection<Category<T>> col)
        throws InconsistentContentException {
      // Checks that every child is a MutableCategory before super.setChildren runs, so
      // getSubCategories can hand the children out as mutable.
      Sets.verifyCollection(col, MutableCategory.class);
      super.setChildren(col);
    }
  }
  
  /**
   * Pass a MutableCategory as parent, because getParentCategory casts the stored parent to that
   * type.
   */
  public abstract static class Entry extends Category.Entry implements MutableCategory<Database<?>> {

    private static final long serialVersionUID = -198579880542865540L;

    public Entry(Object id, String categoryName, Category<Database<?>> parent) {
      super(id, categoryName, parent);
    }

    @Override
    public MutableCategory<Database<?>> getParentCategory() {
      return (MutableCategory<Database<?>>) super.getParentCategory();
    }

    @Override
    public synchronized void setParentCategory(MutableCategory<Database<?>> parent) {
      super.setParentCategory(parent);
    }

    @Override
    public List<? extends MutableCategory<Database<?>>> getSubCategories(Database<?> context) throws IOException {
      return (List<? extends MutableCategory<Database<?>>>) super.getSubCategories(context);
    }
  }
}
