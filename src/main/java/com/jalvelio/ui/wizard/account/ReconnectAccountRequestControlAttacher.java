/*
 * Gives reconnect tasks a separate GenericTaskProgressView attacher type, also typed to
 * ConnectAccountRequest.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.dto.web.ConnectAccountRequest;
import com.jalvelio.ui.progress.GenericTaskProgressView;

interface ReconnectAccountRequestControlAttacher extends GenericTaskProgressView.ControllerAttacher<ConnectAccountRequest> { }
