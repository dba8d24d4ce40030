package com.valtenor.sdk;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BCPersonApi class provides a method to interact with a user's teams
 */

public class BCPersonApi {

    private static final String TAG = "BCPersonApi";
    /**
     * Keyed by team ID. The ConcurrentHashMap rejects null keys, so removeCachedTeam throws for a
     * team whose ID is null.
     */
    protected Map<String, BCTeam> mTeamForKey = null;
    protected Date mCachedTeamsAt;
    public Date getCachedTeamsAt() { return this.mCachedTeamsAt; }
    public void setCachedTeamsAt(Date CachedTeamsAt) { this.mCachedTeamsAt = CachedTeamsAt; }

    protected BCTeamInvite[] mCachedTeamInvites;
    public List<BCTeamInvite> getCachedTeamInvites() {
        // Null until invites are set. The list is a fixed-size view over the array, so callers
        // cannot add or remove entries.
        return this.mCachedTeamInvites == null ? null : Arrays.asList(this.mCachedTeamInvites);
    }
    public void setAllCachedTeamInvites(List<BCTeamInvite> cachedTeamInvites) {
        // The list must not be null. Its entries are copied into an array, so later changes to the
        // list are not seen here.
        this.mCachedTeamInvites = cachedTeamInvites.toArray(new BCTeamInvite[cachedTeamInvites.size()]);
    }

    protected Date mCachedTeamInvitesAt;
    public Date getCachedTeamInvitesAt() { return this.mCachedTeamInvitesAt; }
    public void setCachedTeamInvitesAt(Date CachedTeamInvitesAt) { this.mCachedTeamInvitesAt = CachedTeamInvitesAt; }

    /**
     * One listener serves every request. Results go to whichever callback the latest getTeams,
     * createTeam or deleteTeam call stored.
     */
    private OperationListener mOperationCallback = new OperationListener() {
        @Override
        public final void notifyResult(BCOperation operation, Bundle result) {
            if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS) {
                ArrayList<BCTeam> teams = result.getParcelableArrayList("ValteNorSDK_TEAMS");
                // Teams are merged into the cache, so cached teams absent from the response stay.
                // The cache and timestamp are updated before the callback, so hasTeamsCacheExpired
                // is already false inside it.
                cacheTeamsFromArray(teams);
                BCPersonApi.this.mCachedTeamsAt = new Date();
                if (mPersonCallback != null) {
                    mPersonCallback.onDidLoadTeams(getAllCachedTeams());
                }
            }
            else if (operation.getType() == BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM){
                BCTeam team = result.getParcelable("ValteNorSDK_TEAM");
                cacheTeam(team);
                if (mPersonCallback != null) {
                    mPersonCallback.onDidCreateTeam(team);
                }
            }
        }
        @Override
        public final void notifyComplete(Bundle result) {
            // Delete completion carries no operation, so the type and the team are read from the
            // result bundle.
            BCOperation.BCOperationType type = (BCOperation.BCOperationType) result.getSerializable("ValteNorSDK_OPERATION_TYPE");
            if (type == BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_TEAM) {
                BCTeam team = result.getParcelable("ValteNorSDK_TEAM");
                removeCachedTeam(team);
                if (mPersonCallback != null) {
                    mPersonCallback.onDidDeleteTeam();
                }
            }
        }
        @Override
        public final void notifyFailure(BCOperation operation, BCError error) {
            // Reported for every operation type; the cache is left unchanged.
            if (mPersonCallback != null) {
                mPersonCallback.onDidFailWithError(error);
            }
        }
    };
    private BCPersonCallback mPersonCallback;

    public BCPersonApi() {
        this.mTeamForKey = new ConcurrentHashMap<>();
    }


    /* Teams */

    /**
     * Returns all cached teams for the person, sorted
     */
    public List<BCTeam> getAllCachedTeams() {
        // Copies the values so that sorting never touches the map.
        return BCUtilities.sortTeams(new ArrayList<BCTeam>(mTeamForKey.values()), true);
    }

    /**
     * Returns true if you should reload teams because the cache has expired
     */
    public boolean hasTeamsCacheExpired() {
        return BCUtilities.hasCacheExpired(mCachedTeamsAt);
    }

    /**
     * Returns the team count for the person
     */
    public int getTeamCount() {
        return mTeamForKey.size();
    }

    /**
     * Caches each team in the list
     */
    public void cacheTeamsFromArray(List<BCTeam> list){
        if (list != null) {
            for(BCTeam team : list){
                cacheTeam(team);
            }
        }
    }

    /**
     * Inserts a team into the manager unless its ID is empty or the all-zero ID
     */
    public void cacheTeam(BCTeam team) {
        // The team must not be null. A team with an ID already cached replaces the earlier entry.
        if (!BCAccountManagerUtils.isEmpty(team.getTeamID()) && !team.getTeamID().equals("00000000-0000-0000-0000-000000000000")) {
            mTeamForKey.put(team.getTeamID(), team);
        }
    }
    /**
     * Removes a team from the manager
     */
    public void removeCachedTeam(BCTeam team) {
        if (team != null) {
            mTeamForKey.remove(team.getTeamID());
        }
    }

    /**
     * Returns a BCTeam object matching the requested teamID
     */
    public BCTeam getCachedTeamWithTeamID(String teamID) {
        return (BCAccountManagerUtils.isEmpty(teamID)) ? null : mTeamForKey.get(teamID);
    }
    /**
     * Returns the cached teams owned by the given person
     */
    public  List<BCTeam> getCachedTeamsWithOwner(BCPerson person) {
        return (person == null) ? null : BCUtilities.sortTeams(
                BCUtilities.filterTeamsByOwner(new ArrayList<BCTeam>(mTeamForKey.values()), person.getUserName()), true);
    }

    /**
     * Asynchronously loads the teams the user has access to
     * @param shouldLoadFromCache - set false to force load new teams from the cloud
     * @param callback - Results callback
     **/
    public void getTeams(boolean shouldLoadFromCache, BCPersonCallback callback) {
        mPersonCallback = callback;
        // The cached path calls back synchronously on the caller's thread. The cloud path calls
        // back later through mOperationCallback.
        if (shouldLoadFromCache && !hasTeamsCacheExpired()) {
            if (mPersonCallback != null) {
                mPersonCallback.onDidLoadTeams(getAllCachedTeams());
            }
        } else {
            BCGetOperation r = new BCGetOperation();
            r.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_GET_TEAMS);
            r.setIdentifier("teams");
            r.start(mOperationCallback, null);
        }
    }

    /**
     * Asynchronously creates a new team for the person
     * @param team - new team to be created
     * @param callback - Results callback
     **/
    public void createTeam(BCTeam team, BCPersonCallback callback) {
        mPersonCallback = callback;
        try {
            // If the JSON conversion fails, the error is only logged and the callback is never
            // invoked.
            String json = GsonHolder.getGson().toJson(team , BCTeam.class);
            JSONObject requestObject = new JSONObject(json);
            BCBeaconTransferRequest br = new BCBeaconTransferRequest();
            br.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_CREATE_TEAM);
            br.setIdentifier("teams");
            br.body = requestObject;
            br.start(mOperationCallback, null);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Asynchronously deletes a team for the person
     * @param team - team to be deleted
     * @param callback - Results callback
     **/
    public void deleteTeam(BCTeam team, BCPersonCallback callback) {
        mPersonCallback = callback;
        Bundle bundle = new Bundle();
        bundle.putParcelable("ValteNorSDK_TEAM", team);
        BCDeleteOperation request = new BCDeleteOperation();
        request.setType(BCOperation.BCOperationType.BC_OPERATION_TYPE_DELETE_TEAM);
        // The team and its ID must not be null. The team also travels in the bundle so that
        // notifyComplete can remove it from the cache.
        request.setIdentifier("teams/" + team.getTeamID());
        request.bundle = bundle;
        request.start(mOperationCallback);
    }
}
