/*
 * Spring bean for the integer setting service.rpc-server.localhost.port, defaulting to 9092 with
 * declared bounds of 1 to 65535, the range of nonzero TCP port numbers.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class WebServerPortSetting extends IntegerSetting {
  public static final String KEY = "service.rpc-server.localhost.port";
  public static final int MINIMUM = 1;
  public static final int DEFAULT = 9092;
  public static final int MAXIMUM = 65535;

  public WebServerPortSetting() {
    super(KEY, DEFAULT);
  }
}
