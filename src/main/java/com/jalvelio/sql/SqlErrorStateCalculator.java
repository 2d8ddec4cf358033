/*
 * Marks database errors in a SQL model from the results of a VSS backup. It first maps the tree
 * path of each explicitly included SQL writer component that has a backup result to that result.
 * It then walks every database in the model, looks up the database's VSS path in the map, sets any
 * error in place on the Database object, and returns the same model it was given.
 */
package com.jalvelio.sql;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.vss.VssErrorStateCalculator;
import com.jalvelio.vss.VssWriterComponent;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.model.VssTreeComponentModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.model.VssTreeWriterInstanceModel;
import com.jalvelio.vss.model.VssTreeWriterModel;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlErrorStateCalculator implements VssErrorStateCalculator<SqlModel> {
    
    @Autowired
    public SqlErrorStateCalculator() {
    }
    
    @Override
    public SqlModel calculate(SqlModel inputModel, VssTreeModel backupTreeModel) {
        Map<TreePath, VssWriterComponent> writerComponentMap = getWriterComponentMap(backupTreeModel);
        determineSqlErrors(inputModel, writerComponentMap);
        return inputModel;
    }

    private Map<TreePath, VssWriterComponent> getWriterComponentMap(VssTreeModel vssTreeModel) {
        // Without the SQL writer in the backup tree the map is empty, so no database gets
        // BACKUP_FAILED, although master databases are still flagged.
        if (!vssTreeModel.getWriterClassIds().contains(SqlInfo.SQL_WRITER_CLASS_ID)) {
            return Collections.emptyMap();
        }

        Map<TreePath, VssWriterComponent> map = Maps.newHashMap();

        VssTreeWriterModel writer = vssTreeModel.getWriterById(SqlInfo.SQL_WRITER_CLASS_ID);

        for (VssTreeWriterInstanceModel instanceModel : writer.getInstances()) {
            for (VssWriterComponentId componentId : instanceModel.getExplicitlyIncludedComponentsForBackup()) {
                VssTreeComponentModel componentModel = vssTreeModel.getComponentById(componentId);
                // Components without a backup result are left out of the map, which makes their
                // databases count as not failed.
                if (!componentModel.getBackupComponent().isPresent()) {
                    continue;
                }
                map.put(componentModel.getPath(), componentModel.getBackupComponent().get());
            }
        }
        
        return map;
    }
    
    private boolean databaseBackupFailed(Map<TreePath, VssWriterComponent> writerComponentMap, TreePath vssDatabasePath){
        // A database counts as failed only if its component is in the map and the success flag is
        // either missing or false; a database with no mapped component is not failed.
        Optional<VssWriterComponent> component = Optional.ofNullable(writerComponentMap.get(vssDatabasePath));
        if (component.isPresent()) {
            Optional<Boolean> backupSucceeded = component.get().getBackupSucceeded();
            if (!backupSucceeded.isPresent() || !backupSucceeded.get()) {
                return true;
            }
        }
        return false;
    }

    private void determineSqlErrors(SqlModel model, Map<TreePath, VssWriterComponent> writerComponentMap){
        for (Server server : model.getServers()) {
            for (Instance instance : server.getInstances()) {
                for (Database database : instance.getDatabases()) {
                    TreePath vssDatabasePath = database.getPath().toVssPath();
                    // Backup failure takes priority: a failed master gets BACKUP_FAILED, and any
                    // other master gets MASTER_NOT_RESTORABLE; a database matching neither keeps
                    // whatever error it already had.
                    if (databaseBackupFailed(writerComponentMap, vssDatabasePath)) {
                        database.setError(Optional.of(Database.Error.BACKUP_FAILED));
                    } else if (database.isMaster()){
                        database.setError(Optional.of(Database.Error.MASTER_NOT_RESTORABLE));
                    }
                }
            }
        }
    }
}
