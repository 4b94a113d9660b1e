/*
 * Holds one recipient's id, names, picture URL and flags, converts lists of User objects to and
 * from lists of these recipients, and lets Android carry instances in a Parcel. The four flags are
 * nullable Boolean objects, and the boolean accessors report null as false. Equality and hashing
 * use only recipientId. writeToParcel and the Parcel constructor must handle the fields in the
 * same order for the round trip to work.
 */
package com.dalnera.pendingmedia.model;

import app.feed.shimmer.FriendshipStatus;
import app.feed.shimmer.FriendshipStatusBuilder;
import app.feed.shimmer.Recipient;
import app.feed.shimmer.StringUtil;
import app.feed.shimmer.User;

import android.os.Parcel;
import android.os.Parcelable;

import com.facebook.redex.PCreatorEBaseShape0S0000000_I0;

import java.util.ArrayList;
import java.util.List;

public class PendingRecipient implements Recipient, Parcelable {
    public static final Parcelable.Creator CREATOR = new PCreatorEBaseShape0S0000000_I0(353);
    /**
     * Identity key for equals and hashCode; it must be non-null before hashCode runs (for example,
     * on insertion into a HashSet), or a NullPointerException follows.
     */
    public String recipientId;
    public String fullName;
    public String profilePicUrl;
    /**
     * A null flag means unset; the accessors below return false for it.
     */
    public Boolean following;
    public Boolean verified;
    public Boolean closeFriend;
    public Boolean restricted;
    public String username;

    public final boolean isVerified() {
        return this.verified != null && this.verified;
    }

    @Override
    public final String getProfilePicUrl() {
        return this.profilePicUrl;
    }

    @Override
    public final String getFullName() {
        return this.fullName;
    }

    @Override
    public final String getUsername() {
        return this.username;
    }

    @Override
    public final boolean isRestricted() {
        return this.restricted != null && this.restricted;
    }

    @Override
    public final boolean isFollowing() {
        return this.following != null && this.following;
    }

    /**
     * Builds one recipient per user, in list order. The cast is unchecked, so a non-User element
     * throws ClassCastException while looping.
     */
    public static ArrayList fromUsers(List users) {
        ArrayList recipients = new ArrayList();
        for (User user : (List<User>) users) {
            recipients.add(new PendingRecipient(user));
        }
        return recipients;
    }

    /**
     * Creates a fresh User for each recipient. Null flags become false, except closeFriend, which
     * is copied as it stands and may stay null.
     */
    public static List toUsers(List recipients) {
        List users = new ArrayList();
        for (PendingRecipient pendingRecipient : (List<PendingRecipient>) recipients) {
            User user = new User();
            user.id = pendingRecipient.recipientId;
            user.username = pendingRecipient.username;
            user.fullName = pendingRecipient.fullName;
            user.profilePicUrl = pendingRecipient.profilePicUrl;
            user.verified = pendingRecipient.isVerified();
            boolean following = pendingRecipient.isFollowing();
            // Following is not set as a plain field. The friendship status is rebuilt from a
            // builder seeded with the new user's current status, so any other status fields carry
            // over.
            FriendshipStatusBuilder builder = FriendshipStatusBuilder.from(user.friendshipStatus);
            builder.following = following;
            user.friendshipStatus = new FriendshipStatus(builder);
            user.closeFriend = pendingRecipient.closeFriend;
            user.restricted = pendingRecipient.isRestricted();
            users.add(user);
        }
        return users;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Two recipients with the same id but different names count as equal, which matches
        // hashCode.
        return StringUtil.A01(this.recipientId, ((PendingRecipient) obj).recipientId);
    }

    @Override
    public final String getId() {
        return this.recipientId;
    }

    @Override
    public final int hashCode() {
        return this.recipientId.hashCode();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.recipientId);
        parcel.writeString(this.username);
        parcel.writeString(this.fullName);
        parcel.writeString(this.profilePicUrl);
        parcel.writeValue(this.verified);
        parcel.writeValue(this.following);
        parcel.writeValue(this.closeFriend);
        parcel.writeValue(this.restricted);
    }

    public PendingRecipient() {
    }

    public PendingRecipient(String id, String username, String fullName) {
        this.recipientId = id;
        this.username = username;
        this.fullName = fullName;
    }

    public PendingRecipient(User user) {
        this.recipientId = user.getId();
        this.username = user.getUsername();
        this.fullName = user.getFullName();
        this.profilePicUrl = user.getProfilePicUrl();
        this.verified = user.isVerified();
        this.following = user.isFollowing();
        // Here closeFriend is collapsed to a definite true or false, while toUsers copies the
        // field back without that step.
        this.closeFriend = user.closeFriend != null && user.closeFriend;
        this.restricted = user.isRestricted();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one method without
     * the other shifts every later field.
     */
    public PendingRecipient(Parcel parcel) {
        this.recipientId = parcel.readString();
        this.username = parcel.readString();
        this.fullName = parcel.readString();
        this.profilePicUrl = parcel.readString();
        this.verified = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.following = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.closeFriend = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.restricted = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
    }
}
