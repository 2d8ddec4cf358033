package com.jalvelio.ui.account;

/** User pressed cancel button while showing the check key page */
class CancelCheckKeyEvent 
{
    
}
