/*
 * Builds the SQL model editor used on Windows hosts. It reads the stored model from the configured
 * directory through SqlModelHelper, which also applies host renaming. If that read fails, it uses
 * an empty editor instead. When the default-include setting is on, the editor then includes
 * everything under the TertiaryFeature authority before it is returned.
 */
package com.jalvelio.service.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.selection.Authority;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DefaultIncludeSqlSetting;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/** Service to load up a sql model editor. */
@Service
@Conditional(WindowsCondition.class)
public class SqlModelEditorFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(SqlModelEditorFactory.class);

	private final StringResource strRes;
	private final SqlModelHelper modelHelper;
	private final SettingStore settingStore;
	private final DefaultIncludeSqlSetting defaultIncludeSqlSetting;
	private final ConfigPath configPath;

	@Autowired
	public SqlModelEditorFactory(
			StringResource strRes,
			SqlModelHelper modelHelper,
			SettingStore settingStore,
			DefaultIncludeSqlSetting defaultIncludeSqlSetting,
			ConfigPath configPath) {
		this.strRes = strRes;
		this.modelHelper = modelHelper;
		this.settingStore = settingStore;
		this.defaultIncludeSqlSetting = defaultIncludeSqlSetting;
		this.configPath = configPath;
	}

	public SqlModelEditor create() {
		SqlModelEditor sqlModelEditor = getSqlModelEditor();

		// The setting is read again on each call, not cached when the service is constructed.
		if (defaultIncludeSqlSetting.getValue(settingStore)) {
			sqlModelEditor.includeAll(Authority.TertiaryFeature);
		}

		return sqlModelEditor;
	}

	private SqlModelEditor getSqlModelEditor() {
		try {
			return modelHelper.loadEditorAndRenameHost(configPath.get());
		} catch (IOException ex) {
			LOGGER.error(strRes.getString("sql.could.not.load.sql.selection"), ex);
			return modelHelper.createEmptyEditor();
		}
	}
}
