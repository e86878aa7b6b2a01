package app.store;

import backend.PrimaryBackend;
import backend.SecondaryBackend;
import backend.Sink;
import backend.Source;
import backend.TertiaryBackend;
import model.Record;
import model.Snapshot;
import util.Tags;

abstract public class StoreBase implements Store {
  /**
   * Runs before any subclass field is set, so this is only partly built.
   */
  private final String tag = Tags.of(this);

  A.a_2 unused_placeholder_never_emitted = null;
}
