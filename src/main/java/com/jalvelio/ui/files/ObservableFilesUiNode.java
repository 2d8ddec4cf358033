/*
 * A node that also tells each registered observer whenever it fires a state change. Observers are
 * kept in a plain list with no way to remove them, so one added twice is told twice.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.treepath.TreePath;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;

public class ObservableFilesUiNode extends FilesUiNode {

    public interface Observer {
        void onNodeChanged(FilesUiNode node);
    }
    public void observeChanges(Observer subject) {
        observers.add(subject);
    }

    ObservableFilesUiNode(OptionalInt id, TreePath path, OptionalLong dateModified, OptionalLong dateAccessed, FilesUiSelectionStateModel stateModel, FilesUiImages images, Type type, Optional<Error> error) {
        super(id, path, dateModified, dateAccessed, stateModel, images, type, error);
    }

    @Override
    public void fireStateChanged() {
        super.fireStateChanged();
        // Observers are called after the superclass's own notification has run.
        observers.forEach(observer -> observer.onNodeChanged(this));
    }

    private final List<Observer> observers = new ArrayList<>();

}
