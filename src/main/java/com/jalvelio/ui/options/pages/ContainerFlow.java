/*
 * Wraps a container so components can be added one after another. Each add returns the added
 * component with its own type so callers can keep it, and done returns the container.
 */
package com.jalvelio.ui.options.pages;

import java.awt.Component;
import java.awt.Container;

// Fluent helper for adding components to a container.
class ContainerFlow<T extends Container> {

  private final T container;

  private ContainerFlow(T panel) {
    this.container = panel;
  }


  public <T extends Component> T add(T component) {
    container.add(component);
    return component;
  }

  public <T extends Component> T add(T component, Object object) {
    container.add(component, object);
    return component;
  }

  public T done() {
    return container;
  }

  static <T extends Container> ContainerFlow<T> flow(T container) {
    return new ContainerFlow<>(container);
  }
}
