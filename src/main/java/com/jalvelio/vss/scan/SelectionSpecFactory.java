package com.jalvelio.vss.scan;

import com.jalvelio.selection.SelectionSpec;

/**
 * A funktionális interfész, amely egyetlen absztrakt metódust tartalmaz:
 * public SelectionSpec createSpec();<br>
 * <br>
 * A createSpec() metódus létrehoz egy új SelectionSpec objektumot, vagyis
 * azt az adatszerkezetet, amely a hozzá tartozó kijelölt összetevőket({@link com.jalvelio.selection.SelectionModel}) és egyéb metaadatokat tartalmazza.
 */
public interface SelectionSpecFactory
{
  /**
   * Callers get the same spec from each call only through a wrapper such as the memoizing one;
   * constant always returns the spec it was given.
   */
  SelectionSpec createSpec();

  static SelectionSpecFactory constant(SelectionSpec spec)
  {
    return () -> spec;
  }

}
