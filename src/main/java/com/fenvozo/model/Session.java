package com.fenvozo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A shop session of one account, with the account's subscriptions, oldest first.
 */
public class Session implements Serializable {

    public String session_id;
    public List<Subscription> subscriptions = new ArrayList<Subscription>();

    public static class Subscription implements Serializable {
        public Date valid_until;
    }

    /** The last subscription is still valid. */
    public boolean hasSubscription() {
        return !subscriptions.isEmpty()
                && subscriptions.get(subscriptions.size() - 1).valid_until.after(new Date());
    }
}
