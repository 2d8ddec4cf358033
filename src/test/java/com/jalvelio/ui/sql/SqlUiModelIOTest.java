/*
 * Checks that SqlUiModelIO.isEmpty on a default SqlTransferModel depends on its second argument
 * alone: it is true when that argument is false and false when it is true.
 */
package com.jalvelio.ui.sql;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.sql.SqlTransferModel;

import org.junit.jupiter.api.Test;

class SqlUiModelIOTest {

    @Test
    void isEmptyIsTrueOnlyWithoutInclusionRoots() {
        // The other constructor arguments are null, and isEmpty works without them.
        SqlUiModelIO modelIO = new SqlUiModelIO(new TreePathFactory(false), null, null);
        // fsrEnabled includes the whole tree on the tertiary layer.
        assertTrue(modelIO.isEmpty(new SqlTransferModel(), false));
        assertFalse(modelIO.isEmpty(new SqlTransferModel(), true));
    }
}
