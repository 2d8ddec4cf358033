/*
 * Turns the node data returned by a FilesUiFilesRequester into sorted table rows for each
 * requested tree entry. load classifies each entry's root kind with a visitor, requests the data,
 * descends to the level that matches the entry's path, and converts each child Leaf into a
 * FilesUiItem or FilesUiNode according to its leaf kind and the root kind. For local roots, an
 * optional VolumeModel is reset, fed one entry per local volume, and then notified, in that order.
 * Enum mappers translate leaf state and error values, with null or unlisted values mapping to
 * empty.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.Pair;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.files.Leaf;
import com.jalvelio.dto.files.LeafItem;
import com.jalvelio.dto.files.LeafItemDeleted;
import com.jalvelio.dto.files.LeafItemMalware;
import com.jalvelio.dto.files.LeafLocalVolume;
import com.jalvelio.dto.files.LeafMount;
import com.jalvelio.dto.files.LeafNetworkVolume;
import com.jalvelio.dto.files.LeafNode;
import com.jalvelio.dto.files.LeafSpecialVolume;
import com.jalvelio.dto.files.LeafVisitor;
import com.jalvelio.dto.files.Node;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class FilesUiFilesLoaderService {
	private final FilesUiImages images;
	private final Optional<VolumeModel> volumeModel;
	
	FilesUiFilesLoaderService(
			FilesUiImages images,
			Supplier<Optional<VolumeModel>> volumeModel) {
		this.images = images;
		// The supplier is called once here, and every later load uses this same optional model.
		this.volumeModel = volumeModel.get();
	}
	
	public List<Pair<FilesUiTreeEntry, List<FilesUiTableEntry>>> load(
			final FilesUiFilesRequester requester,
			Stream<? extends FilesUiTreeEntry> entries) {
		// Results keep the stream's order, pairing each tree entry with its loaded rows.
		List<Pair<FilesUiTreeEntry, List<FilesUiTableEntry>>> results = Lists.newArrayList();
		
		entries.forEach((entry) -> {
			FilesUiNode.Type rootType = getRootType(entry);
			
			List<FilesUiTableEntry> loaded = load(
					requester,
					rootType,
					entry.getId(),
					entry.getPath(),
					entry.getStateModel());
			
			Pair<FilesUiTreeEntry, List<FilesUiTableEntry>> pair = Pair.of(entry, loaded);
			
			results.add(pair);
		});
		
		return results;
	}
	
	/**
	 * Computers map to LOCAL, networks to NETWORK and nodes to FOLDER; an entry whose accept calls
	 * none of these leaves the reference null.
	 */
	private FilesUiNode.Type getRootType(FilesUiTreeEntry entry) {
		AtomicReference<FilesUiNode.Type> typeRef = new AtomicReference<>();
		
		entry.accept(new FilesUiTreeEntryVisitor() {
			@Override
			public void visit(FilesUiComputer computer) {
				typeRef.set(FilesUiNode.Type.LOCAL);
			}
			
			@Override
			public void visit(FilesUiNetwork network) {
				typeRef.set(FilesUiNode.Type.NETWORK);
			}
			
			@Override
			public void visit(FilesUiNode node) {
				typeRef.set(FilesUiNode.Type.FOLDER);
			}
		});
		
		return typeRef.get();
	}
	
	private List<FilesUiTableEntry> load(
			FilesUiFilesRequester requester,
			FilesUiNode.Type rootType,
			OptionalInt id,
			TreePath nodePath,
			FilesUiSelectionStateModel stateModel) {
		// The requester's answer is walked down one getNode call per path element, e.g. a
		// two-element path calls getNode twice before its children are read.
		Node component = requester.request(id, nodePath);
		
		int n = nodePath.getElementCount();
		for(int i=0;i<n;++i) {
			component = component.getNode();
		}
		
		// Resetting first means every add below comes after the reset within this load.
		if(rootType == FilesUiNode.Type.LOCAL) {
			volumeModel.ifPresent(VolumeModel::resetVolumes);
		}
		
		List<FilesUiTableEntry> list = Lists.newArrayList();
		
		// Each leaf kind is kept only under matching roots: items, node leaves and mounts unless
		// the root is LINK, local volumes under LOCAL, special volumes under SPECIAL, network
		// volumes under NETWORK, and deleted and malware items under FOLDER.
		for(Leaf leaf : component.getChildren()) {
			leaf.accept(new LeafVisitor() {
				public void visit(LeafItem item) {
					if(rootType == FilesUiNode.Type.LINK) {
						return;
					}
					
					list.add(load(
							stateModel,
							nodePath,
							item));
				}
				
				public void visit(LeafNode node) {
					if(rootType == FilesUiNode.Type.LINK) {
						return;
					}
					
					list.add(load(
							stateModel,
							nodePath,
							node));
				}
				
				public void visit(LeafMount node) {
					if(rootType == FilesUiNode.Type.LINK) {
						return;
					}
					
					list.add(load(
							stateModel,
							nodePath,
							node));
				}
				
				public void visit(LeafLocalVolume volume) {
					if(rootType != FilesUiNode.Type.LOCAL) {
						return;
					}
					
					ObservableFilesUiNode node = load(
							stateModel,
							nodePath,
							volume);
					
					list.add(node);
					
					
					// The file system type is copied into the entry when the entry is created,
					// while the storage bus type is read from the leaf on each call.
					volumeModel.ifPresent((m) -> m.add(new VolumeModel.Entry() {
						final String fileSystemType = volume.getFileSystemType().orElse(null);
						
						@Override
						public ObservableFilesUiNode getNode() {
							return node;
						}
						
						@Override
						public Optional<String> getFileSystemType() {
							return Optional.ofNullable(fileSystemType);
						}
						
						@Override
						public Optional<String> getStorageBusType() {
							return volume.getStorageBusType();
						}
					}));
				}
				
				public void visit(LeafSpecialVolume special) {
					if(rootType != FilesUiNode.Type.SPECIAL) {
						return;
					}
					
					list.add(load(
							stateModel,
							nodePath,
							special));
				}
				
				public void visit(LeafNetworkVolume network) {
					if(rootType != FilesUiNode.Type.NETWORK) {
						return;
					}
					
					list.add(load(
							stateModel,
							nodePath,
							network));
				}
				
				public void visit(LeafItemDeleted deleted) {
					if(rootType != FilesUiNode.Type.FOLDER) {
						return;
					}
					
					list.add(load(
							stateModel,
							nodePath,
							deleted));
				}
				
				public void visit(LeafItemMalware malware) {
					if(rootType != FilesUiNode.Type.FOLDER) {
						return;
					}
					
					list.add(load(
							stateModel,
							nodePath,
							malware));
				}
			});
		}
		
		// Called once, after every local volume of this load has been added.
		if(rootType == FilesUiNode.Type.LOCAL) {
			volumeModel.ifPresent(VolumeModel::notifyAllVolumesAdded);
		}
		
		// Rows come back in the selection service's comparator order rather than in the
		// requester's leaf order.
		Collections.sort(list, FilesUiSelectionService::compareTableEntries);
		
		return list;
	}
	
	private FilesUiTableEntry load(
			FilesUiSelectionStateModel stateModel,
			TreePath parentPath,
			LeafItemDeleted deleted) {
		// Deleted leaves carry no timestamps, size or change state; only their error is mapped.
		return new FilesUiItem(
				parentPath.append(""),
				
				OptionalLong.empty(), OptionalLong.empty(), OptionalLong.empty(),
				
				stateModel,
				
				images,
				
				FilesUiItem.Type.DELETED,
				
				getItemState(null), getItemError(deleted.getError()));
	}
	
	private FilesUiTableEntry load(
			FilesUiSelectionStateModel stateModel,
			TreePath parentPath,
			LeafItemMalware item) {
		// Malware items take the same fields as plain items, plus the leaf's malware state.
		return new FilesUiItem(
				parentPath.append(item.getName()),
				
				item.getLastModified(), item.getLastAccessed(), item.getSize(),
				
				stateModel,
				
				images,
				
				FilesUiItem.Type.MALWARE,
				
				getItemState(item.getState()), getItemError(item.getError()),
				
				item.getMalwareState());
	}
	
	private FilesUiItem load(
			FilesUiSelectionStateModel stateModel,
			TreePath parentPath,
			LeafItem item) {
		// The leaf's link flag chooses LINK over FILE as the item type.
		return new FilesUiItem(
				parentPath.append(item.getName()),
				
				item.getLastModified(), item.getLastAccessed(), item.getSize(),
				
				stateModel,
				
				images,
				
				item.isLink() ? FilesUiItem.Type.LINK : FilesUiItem.Type.FILE,
				
				getItemState(item.getState()), getItemError(item.getError()));
	}
	
	private FilesUiNode load(
			FilesUiSelectionStateModel stateModel,
			TreePath parentPath,
			LeafNode node) {
		TreePath path = parentPath.append(node.getName());
		
		// Only node leaves pass an id, while mounts and volumes get an empty one; the link flag
		// turns the node into LINK instead of FOLDER.
		return new FilesUiNode(
				node.getId(),
				path,
				
				node.getLastModified(), node.getLastAccessed(),
				
				stateModel,
				
				images,
				
				node.isLink() ? FilesUiNode.Type.LINK : FilesUiNode.Type.FOLDER,
				
				getNodeError(node.getError()));
	}
	
	private FilesUiNode load(
			FilesUiSelectionStateModel stateModel,
			TreePath parentPath,
			LeafMount node) {
		TreePath path = parentPath.append(node.getName());
		
		return new FilesUiNode(
				OptionalInt.empty(),
				path,
				
				node.getLastModified(), node.getLastAccessed(),
				
				stateModel,
				
				images,
				
				FilesUiNode.Type.MOUNT,
				
				getNodeError(node.getError()));
	}
	
	/**
	 * Local volumes become ObservableFilesUiNode instances, the type that VolumeModel.Entry hands
	 * out, with no id or timestamps.
	 */
	private ObservableFilesUiNode load(
			FilesUiSelectionStateModel stateModel,
			TreePath parentPath,
			LeafLocalVolume node) {
		TreePath path = parentPath.append(node.getName());
		
		return new ObservableFilesUiNode(
				OptionalInt.empty(),
				path,
				
				OptionalLong.empty(), OptionalLong.empty(),
				
				stateModel,
				
				images,
				
				FilesUiNode.Type.LOCAL,
				
				getNodeError(node.getError()));
	}
	
	private FilesUiNode load(
			FilesUiSelectionStateModel stateModel,
			TreePath parentPath,
			LeafNetworkVolume node) {
		TreePath path = parentPath.append(node.getName());
		
		return new FilesUiNode(
				OptionalInt.empty(),
				path,
				
				OptionalLong.empty(), OptionalLong.empty(),
				
				stateModel,
				
				images,
				
				FilesUiNode.Type.NETWORK,
				
				getNodeError(node.getError()));
	}
	
	private FilesUiNode load(
			FilesUiSelectionStateModel stateModel,
			TreePath parentPath,
			LeafSpecialVolume node) {
		TreePath path = parentPath.append(node.getName());
		
		return new FilesUiNode(
				OptionalInt.empty(),
				path,
				
				OptionalLong.empty(), OptionalLong.empty(),
				
				stateModel,
				
				images,
				
				FilesUiNode.Type.SPECIAL,
				
				getNodeError(node.getError()));
	}
	
	/**
	 * Null, and any state without a case, map to empty; the four listed states map one to one.
	 */
	private Optional<FilesUiItem.State> getItemState(Leaf.State state) {
		if(state == null) {
			return Optional.empty();
		}
		
		switch(state) {
		case UNCHANGED:
			return Optional.of(FilesUiItem.State.UNCHANGED);
		case ADDED:
			return Optional.of(FilesUiItem.State.ADDED);
		case META_CHANGED:
			return Optional.of(FilesUiItem.State.META_CHANGED);
		case DATA_CHANGED:
			return Optional.of(FilesUiItem.State.DATA_CHANGED);
		default:
			return Optional.empty();
		}
	}
	/**
	 * Item errors mirror node errors except LOGICAL, which throws IllegalStateException for an
	 * item but maps to LOGICAL for a node; null and unlisted values map to empty.
	 */
	private Optional<FilesUiItem.Error> getItemError(Leaf.Error error) {
		if(error == null) {
			return Optional.empty();
		}
		switch(error) {
		case OFFLINE:
			return Optional.of(FilesUiItem.Error.OFFLINE);
		case LOGICAL:
			throw new IllegalStateException("logical item entry");
		case SCAN_ERROR:
			return Optional.of(FilesUiItem.Error.SCAN_ERROR);
		case META_ERROR:
			return Optional.of(FilesUiItem.Error.META_ERROR);
		case PROCESS_ERROR:
			return Optional.of(FilesUiItem.Error.PROCESS_ERROR);
		case PROCESS_FATAL:
			return Optional.of(FilesUiItem.Error.PROCESS_FATAL);
		case SERVER_FATAL:
			return Optional.of(FilesUiItem.Error.SERVER_FATAL);
		default:
			return Optional.empty();
		}
	}
	private Optional<FilesUiNode.Error> getNodeError(Leaf.Error error) {
		if(error == null) {
			return Optional.empty();
		}
		
		switch(error) {
		case OFFLINE:
			return Optional.of(FilesUiNode.Error.OFFLINE);
		case LOGICAL:
			return Optional.of(FilesUiNode.Error.LOGICAL);
		case SCAN_ERROR:
			return Optional.of(FilesUiNode.Error.SCAN_ERROR);
		case META_ERROR:
			return Optional.of(FilesUiNode.Error.META_ERROR);
		case PROCESS_ERROR:
			return Optional.of(FilesUiNode.Error.PROCESS_ERROR);
		case PROCESS_FATAL:
			return Optional.of(FilesUiNode.Error.PROCESS_FATAL);
		case SERVER_FATAL:
			return Optional.of(FilesUiNode.Error.SERVER_FATAL);
		default:
			return Optional.empty();
		}
	}
	
	/**
	 * Receives local volumes during a load: resetVolumes first, then add once per local volume
	 * leaf, then notifyAllVolumesAdded. It is also an ObservableFilesUiNode.Observer through the
	 * interface it extends.
	 */
	public interface VolumeModel extends ObservableFilesUiNode.Observer {
		void resetVolumes();
		
		void add(Entry entry);
		
		void notifyAllVolumesAdded();
		
		public interface Entry {
			ObservableFilesUiNode getNode();
			
			Optional<String> getFileSystemType();
			
			Optional<String> getStorageBusType();
		}
	}
}
