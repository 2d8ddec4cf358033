/*
 * Converts a system-state model into its transfer form and back. Saving walks the writers, then
 * each writer's components. Paths become string arrays, errors become the transfer error enums,
 * and selection models are saved through SelectionIO. Loading reverses each step: paths are
 * rebuilt through the path support and the tree path factory, and selection models through a fresh
 * layered editor. The TertiaryFeature layer is written only when defaultIncluded is requested. On
 * load it is rebuilt from the backup model's flag. Error enums map one to one in both directions,
 * and a value with no case raises IllegalStateException.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.systemstate.ComponentTransferModel;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.dto.systemstate.WriterTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Contains methods for converting between a {@link SystemStateModel} and the corresponding
 * {@link SystemStateTransferModel} that is meant to be transferred.
 */
@org.springframework.stereotype.Component
class SystemStateModelIO {

	/**
	 * Used by load to create the root path handed to SelectionIO and to turn stored component path
	 * arrays back into tree paths.
	 */
	private TreePathFactory treePathFactory;
	/**
	 * Resolves writer paths from stored arrays and supplies the selection root that load includes
	 * when the default is on.
	 */
	private SystemStatePathSupport pathSupport;


	@Autowired
	SystemStateModelIO(TreePathFactory treePathFactory, SystemStatePathSupport pathSupport) {
		this.treePathFactory = treePathFactory;
		this.pathSupport = pathSupport;
	}


	/**
	 * Saves the specified system state model to a {@link SystemStateTransferModel}.
	 */
	SystemStateTransferModel saveToTransferModel(SystemStateModel model) {
		// Default inclusion is off here, so only the User layer of the selection is written.
		return saveToTransferModel(model, false);
	}

	SystemStateTransferModel saveToTransferModel(SystemStateModel model, boolean defaultIncluded) {
		SystemStateTransferModel transferModel = new SystemStateTransferModel();
		transferModel.setWriters(saveToTransferModel(model.getWriters()));
		// Only the layers returned by getAuthorities are saved; other layers of the selection
		// model do not reach the transfer model.
		transferModel.setSelectionModel(SelectionIO.save(model.getSelectionModel(), getAuthorities(defaultIncluded)));

		return transferModel;
	}

	/**
	 * For example, true gives {TertiaryFeature, User} and false gives {User}.
	 */
	private Authority[] getAuthorities(boolean defaultIncluded) {
		return defaultIncluded
			? new Authority[]{Authority.TertiaryFeature, Authority.User}
			: new Authority[]{Authority.User};
	}

	private List<WriterTransferModel> saveToTransferModel(Iterable<Writer> writers) {
		// The expected size of one is only a capacity hint; the list still grows to hold every
		// writer.
		List<WriterTransferModel> list = Lists.newArrayListWithExpectedSize(1);

		for (Writer writer : writers)
			list.add(saveToTransferModel(writer));

		return list;
	}

	private WriterTransferModel saveToTransferModel(Writer writer) {
		// The writer path is stored in its selection-path form, which load turns back into a
		// WriterPath through pathSupport; no error stays an empty Optional.
		return new WriterTransferModel(
			writer.getPath().toSelectionPath().toStringArray(),
			writer.getName(),
			saveToTransferModel(writer.getComponents()),
			writer.getError().map(this::saveToTransferModel)
		);
	}

	private WriterTransferModel.Error saveToTransferModel(Writer.Error error) {
		switch (error) {
			case OFFLINE:
				return WriterTransferModel.Error.OFFLINE;
		}
		// Reached for any Writer.Error other than OFFLINE.
		throw new IllegalStateException("unknown writer error: " + error);
	}

	private List<ComponentTransferModel> saveToTransferModel(List<Component> components) {
		List<ComponentTransferModel> list = Lists.newArrayListWithExpectedSize(components.size());

		for (Component component : components)
			list.add(saveToTransferModel(component));

		return list;
	}

	private ComponentTransferModel saveToTransferModel(Component component) {
		// The online backup is stored as its date plus its selection saved on the User layer only;
		// no online backup gives an empty Optional.
		Optional<ComponentTransferModel.OnlineState> onlineState =
			component
				.getLastOnlineBackup()
				.map(b -> new ComponentTransferModel.OnlineState(b.getDate(), SelectionIO.save(b.getSelectionModel(), Authority.User)));

		Optional<ComponentTransferModel.SuccessState> successState =
			component
				.getLastSuccessfulBackup()
				.map(ComponentTransferModel.SuccessState::new);

		// Only the logical path is stored; load rebuilds the full component path by appending this
		// array to the writer's path.
		return new ComponentTransferModel(
			component.getPath().getLogicalPath().toStringArray(),
			component.getCaption(),
			component.getError().map(this::saveToTransferModel),
			onlineState,
			successState
		);
	}

	private ComponentTransferModel.Error saveToTransferModel(Component.Error error) {
		switch (error) {
			case OFFLINE:
				return ComponentTransferModel.Error.OFFLINE;
			case BACKUP_FAILED:
				return ComponentTransferModel.Error.BACKUP_FAILED;
		}
		// Reached for any Component.Error other than OFFLINE and BACKUP_FAILED.
		throw new IllegalStateException("unknown component error: " + error);
	}


	/**
	 * Loads a new {@link SystemStateModel} from the transfer model of the given backup model.
	 * If the backup model has the default included, the selection root is included
	 * on the {@link Authority#TertiaryFeature} layer.
	 */
	public SystemStateModel load(SystemStateBackupModel backupModel) {
		SystemStateTransferModel transferModel = backupModel.getTransferModel();
		// One editor gathers the stored User layer and, if requested, the default layer; it is
		// built only after both steps.
		BasicLayeredSelectionModelEditor selectionModelEditor = new BasicLayeredSelectionModelEditor();

		// The stored selection is loaded onto the User layer of the editor.
		SelectionIO.load(transferModel.getSelectionModel(), treePathFactory.create(), selectionModelEditor, Authority.User);

		// The default layer comes from the backup model's flag, not from the stored selection:
		// when set, the TertiaryFeature layer includes the selection root.
		if (backupModel.isDefaultIncluded()) {
			selectionModelEditor.getLayerEditor(Authority.TertiaryFeature)
				.includeNode(pathSupport.getSelectionRoot());
		}

		return new SystemStateModel(
			load(transferModel.getWriters()),
			selectionModelEditor.build()
		);
	}

	public List<Writer> load(Iterable<WriterTransferModel> writers) {
		// Capacity hint only; the list grows for any number of writers.
		List<Writer> list = Lists.newArrayListWithExpectedSize(1);

		for (WriterTransferModel writer : writers)
			list.add(load(writer));

		return list;
	}

	private Writer load(WriterTransferModel writer) {
		// Resolved once so that every component of this writer is built on the same writer path.
		WriterPath writerPath = pathSupport.getWriterPath(writer.getPath());
		List<Component> list = Lists.newArrayListWithCapacity(writer.getComponents().size());
		list.addAll(writer.getComponents().stream()
			.map(component -> load(writerPath, component))
			.collect(Collectors.toList()));

		return new Writer(
			writer.getName(),
			writerPath,
			list,
			writer.getError().map(this::load)
		);
	}

	/**
	 * Inverse of the writer error mapping used when saving.
	 */
	private Writer.Error load(WriterTransferModel.Error error) {
		switch (error) {
			case OFFLINE:
				return Writer.Error.OFFLINE;
		}
		throw new IllegalStateException("unknown writer error: " + error);
	}

	private Component load(WriterPath writerPath, ComponentTransferModel component) {
		// The stored logical path array becomes a tree path and is appended to the writer path,
		// reversing what save stored.
		ComponentPath componentPath = writerPath.append(treePathFactory.create(component.getPath()));

		Optional<Component.OnlineState> onlineState =
			component
				.getLastOnlineBackup()
				.map(b -> {
					// Each online backup gets its own editor, so its selection stays apart from
					// the system-wide one; only the User layer is loaded.
					BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
					SelectionIO.load(b.getSelectionModel(), treePathFactory.create(), editor, Authority.User);
					return new Component.OnlineState(b.getDate(), editor.build());
				});

		// Only the date of the success state is kept; saving wraps it again through the
		// SuccessState constructor.
		Optional<Instant> successState =
			component
				.getLastSuccessfulBackup()
				.map(ComponentTransferModel.SuccessState::getDate);

		return new Component(
			componentPath,
			component.getCaption(),
			component.getError().map(this::load),
			onlineState,
			successState
		);
	}

	/**
	 * Inverse of the component error mapping used when saving.
	 */
	private Component.Error load(ComponentTransferModel.Error error) {
		switch (error) {
			case OFFLINE:
				return Component.Error.OFFLINE;
			case BACKUP_FAILED:
				return Component.Error.BACKUP_FAILED;
		}
		throw new IllegalStateException("unknown component error: " + error);
	}

}
