package net.brilazo.yottaservices.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaservices.api.result.LoginResult;
import net.brilazo.yottaservices.db.DbController;

/**
 * The stored login (token and user name). Only the latest login is kept.
 */
public class LoginController extends DbController {
    public LoginController(Context context) {
        super(context);
    }

    /**
     * Replaces any earlier login with this one.
     */
    public void saveLogin(LoginResult loginResult) {
        dbService.delete(LoginResult.class);
        dbService.save(loginResult);
    }

    /**
     * Returns null when nobody has logged in on this device yet.
     */
    public LoginResult getLoginResult() {
        List<LoginResult> results = dbService.getResults(LoginResult.class);
        return results.isEmpty() ? null : results.get(0);
    }
}
