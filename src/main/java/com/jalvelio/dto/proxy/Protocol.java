/*
 * Proxy protocol choices, HTTP or HTTPS, held by ProxyTransferModel.
 */
package com.jalvelio.dto.proxy;

public enum Protocol {
  HTTP,
  HTTPS
}
