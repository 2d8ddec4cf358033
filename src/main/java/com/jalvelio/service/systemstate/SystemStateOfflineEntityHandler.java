/*
 * Receives offline-writer and offline-component events from the offline calculation. fromList
 * forwards each event to each listed handler in iteration order. onOfflineWriter adapts a consumer
 * of component paths and ignores offline components.
 */
package com.jalvelio.service.systemstate;

import java.util.function.Consumer;

interface SystemStateOfflineEntityHandler {

	/**
	 * Called once when the writer is missing from the live tree, with its selected component
	 * paths.
	 */
	void offlineWriter(WriterPath writerPath, Iterable<ComponentPath> componentPaths);

	/**
	 * Called once for each selected component not found among the online writers.
	 */
	void offlineComponent(ComponentPath componentPath);


	static SystemStateOfflineEntityHandler fromList(Iterable<SystemStateOfflineEntityHandler> handlers) {
		return new SystemStateOfflineEntityHandler() {
			@Override
			public void offlineWriter(WriterPath writerPath, Iterable<ComponentPath> componentPaths) {
				for (SystemStateOfflineEntityHandler handler : handlers)
					handler.offlineWriter(writerPath, componentPaths);
			}

			@Override
			public void offlineComponent(ComponentPath componentPath) {
				for (SystemStateOfflineEntityHandler handler : handlers)
					handler.offlineComponent(componentPath);
			}
		};
	}

	/**
	 * The writer path is dropped; the consumer sees only the component paths.
	 */
	static SystemStateOfflineEntityHandler onOfflineWriter(Consumer<Iterable<ComponentPath>> handler) {
		return new SystemStateOfflineEntityHandler() {
			@Override
			public void offlineWriter(WriterPath writerPath, Iterable<ComponentPath> componentPaths) {
				handler.accept(componentPaths);
			}

			@Override
			public void offlineComponent(ComponentPath componentPath) {
			}
		};
	}

}
