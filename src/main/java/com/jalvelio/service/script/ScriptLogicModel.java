/*
 * Runs the pre- and post-backup scripts of one ScriptsModel through a ScriptExecutor. runPre runs
 * the enabled pre script under the backup's cancellation token. If that script fails and
 * abortOnError is set, it throws BeforeScriptFailedException to stop the backup; otherwise it logs
 * the failure and the backup goes on. runPost runs the enabled post script with cancellation
 * disabled and only logs success. Absent or disabled scripts are skipped without any log.
 */
package com.jalvelio.service.script;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.scripts.PreScriptModel;
import com.jalvelio.dto.scripts.ScriptTaskModel;
import com.jalvelio.dto.scripts.ScriptsModel;
import com.jalvelio.dto.scripts.SimpleScriptModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScriptLogicModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptLogicModel.class);

    private final ScriptsModel scriptsModel;
    private final StringResource strRes;
    private final ScriptExecutor executor;

    ScriptLogicModel(ScriptsModel scriptsModel, StringResource strRes, ScriptExecutor executor) {
        this.scriptsModel = scriptsModel;
        this.strRes = strRes;
        this.executor = executor;
    }

    void runPre(CancellationToken cancellationToken) {
        scriptsModel.getBackup().flatMap(ScriptTaskModel::getPre)
                .filter(PreScriptModel::isEnabled)
                .ifPresent(preScriptModel -> {
                    LOGGER.info(strRes.getString("script.pre.start"));
                    String command = preScriptModel.getCommand();

                    // An interrupt inside the executor surfaces as CancelledException rather than
                    // a failed result, so it passes straight through here.
                    ScriptExecutor.ExecResult result = executor
                            .runScript(command, cancellationToken);
                    if (result.isSuccess()) {
                        LOGGER.info(strRes.getString("script.pre.end"));
                    } else {
                        if (preScriptModel.isAbortOnError()) {
                            LOGGER.error(strRes.getString("script.backup.aborting"));
                            throw new BeforeScriptFailedException(strRes.getString("script.backup.aborted"));
                        }
                        LOGGER.info(strRes.getString("script.backup.continuing"));
                    }
                });
    }

    void runPost() {
        scriptsModel.getBackup().flatMap(ScriptTaskModel::getPost)
                .filter(SimpleScriptModel::isEnabled)
                .ifPresent(postScriptModel -> {
                    LOGGER.info(strRes.getString("script.post.start"));
                    String command = postScriptModel.getCommand();
                    // With CancellationToken.DISABLED, no token can cancel the post script; a
                    // failure is only reported by the executor itself.
                    ScriptExecutor.ExecResult result = executor.runScript(command, CancellationToken.DISABLED);
                    if (result.isSuccess()) {
                        LOGGER.info(strRes.getString("script.post.end"));
                    }
                });
    }

    /**
     * Same test as runPost; ScriptDump uses it to decide whether to report a closing status.
     */
    boolean isPostBackupScriptsEnabled() {
        return scriptsModel.getBackup().flatMap(ScriptTaskModel::getPost)
                .filter(SimpleScriptModel::isEnabled)
                .isPresent();
    }
}
