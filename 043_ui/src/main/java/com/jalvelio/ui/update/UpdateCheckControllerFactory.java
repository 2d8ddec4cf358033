package com.jalvelio.ui.update;

import com.jalvelio.common.StringResource;

import javax.swing.JFrame;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the controller that follows update checks for a main window.
 */
@Component
public class UpdateCheckControllerFactory {
    private final StringResource strRes;

    @Autowired
    public UpdateCheckControllerFactory(StringResource strRes) {
        this.strRes = strRes;
    }

    /**
     * @param owner the window the messages belong to
     * @param model the model shared with the install controller
     */
    public UpdateCheckController create(JFrame owner, UpdateModel model) {
        return new UpdateCheckController(model, new UpdateView(owner, strRes));
    }
}
