/*
 * Abstract Store base that gives each instance a private, fixed tag.
 */
package app.store;

import util.Tags;

abstract public class StoreBase implements Store {
  /**
   * Runs during base construction, before subclass fields are initialized.
   */
  private final String tag = Tags.of(this);
}
