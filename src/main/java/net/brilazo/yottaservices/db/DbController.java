package net.brilazo.yottaservices.db;

import android.content.Context;

/**
 * Base of the controllers: gives them the app's local store as dbService.
 */
public class DbController {
    protected DbService dbService;

    public DbController(Context context) {
        dbService = DbService.getInstance(context);
    }
}
