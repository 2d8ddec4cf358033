/*
 * Extends plain data input with reads for tree paths, built through a given factory, and for extra
 * maps, which are decoded against a key cache or skipped.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.channel.DataInput;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;

import java.io.IOException;

public interface IndexDataInput extends DataInput {
    TreePath readTreePath(TreePathFactory factory) throws IOException;
    ExtraMap readExtraMap(ExtraMapCache extraMapCache) throws IOException;
    void skipExtraMap() throws IOException;
}
