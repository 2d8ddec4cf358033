/*
 * Supplies the host name of the remote service. The Spring-registered Impl reads it from the
 * system info in RemoteServiceModel's web info on every call, so it always reflects what that
 * model currently holds.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.ui.model.RemoteServiceModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@FunctionalInterface
public interface SqlUiServiceHostNameSupplier {

  String getHostName();

  @Component
  class Impl implements SqlUiServiceHostNameSupplier {

    private final RemoteServiceModel remoteServiceModel;

    @Autowired
    public Impl(RemoteServiceModel remoteServiceModel) {
      this.remoteServiceModel = remoteServiceModel;
    }

    @Override
    public String getHostName() {
      return remoteServiceModel.getWebInfo().getSystemInfo().getHostName();
    }
  }

}
