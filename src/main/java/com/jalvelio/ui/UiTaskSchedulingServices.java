package com.jalvelio.ui;

/**
 * Service that can execute tasks on the UI thread.
 */
public interface UiTaskSchedulingServices {
   
   
   /**
    * Invokes the specified Runnable object asynchronously on the event dispatching thread.
    * @param doRun The Runnable whose run method should be executed asynchronously on the event dispatching thread.
    */
   void invokeLater(Runnable doRun);
}
