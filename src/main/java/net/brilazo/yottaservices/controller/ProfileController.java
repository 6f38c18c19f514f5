package net.brilazo.yottaservices.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaservices.db.DbController;
import net.brilazo.yottaservices.model.ApplicationEssentials;
import net.brilazo.yottaservices.model.UserProfile;

/**
 * The stored user profile and application essentials. Callers delete the old one before saving
 * a new one, so each is read as the single stored record.
 */
public class ProfileController extends DbController {
    public ProfileController(Context context) {
        super(context);
    }

    /**
     * Returns null when no profile is stored.
     */
    public UserProfile getProfile() {
        List<UserProfile> profiles = dbService.getResults(UserProfile.class);
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    public void saveProfile(UserProfile profile) {
        dbService.save(profile);
    }

    public void deleteAllProfiles() {
        dbService.delete(UserProfile.class);
    }

    /**
     * Returns null when no essentials are stored.
     */
    public ApplicationEssentials getEssentials() {
        List<ApplicationEssentials> essentials = dbService.getResults(ApplicationEssentials.class);
        return essentials.isEmpty() ? null : essentials.get(0);
    }

    public void saveEssentials(ApplicationEssentials essentials) {
        dbService.save(essentials);
    }

    public void deleteEssentials() {
        dbService.delete(ApplicationEssentials.class);
    }
}
