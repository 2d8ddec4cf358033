/*
 * Gives create-account tasks their own GenericTaskProgressView attacher type for
 * ConnectAccountRequest.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.dto.web.ConnectAccountRequest;
import com.jalvelio.ui.progress.GenericTaskProgressView;

interface CreateAccountRequestControlAttacher extends GenericTaskProgressView.ControllerAttacher<ConnectAccountRequest> { }
