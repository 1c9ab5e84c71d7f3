package com.obvavik.base.rule;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.base.serial.UniversallyPrintable;
import com.obvavik.db.model.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * What a user may see of the sharing of a URI: the visible groups (with their owner, edit and
 * comment flags), how many groups are hidden, and whether the URI is public.
 */
public final class URISharing implements UniversallyPrintable {

  /**
   * One entry for each visible group, in the order addGroup was called.
   */
  private record Share(Group group, boolean owner, boolean editable, boolean comments) {}

  private final List<Share> groups;
  private final int hiddenGroups;
  private final boolean isPublic;

  private URISharing(Builder builder) {
    // The builder's list is copied, so builder calls after build() don't change this object.
    this.groups = List.copyOf(builder.groups);
    this.hiddenGroups = builder.hiddenGroups;
    this.isPublic = builder.isPublic;
  }

  @Override
  public void print(OutputPrinter out) {
    // The field names and their order form the printed output that consumers read.
    out.startObject("sharing");
    out.field("public", this.isPublic);
    out.field("hidden", this.hiddenGroups);
    out.startCollection("groups");
    for (Share share : this.groups) {
      out.startObject("group");
      out.field("id", share.group().getId());
      out.field("name", share.group().getName());
      // The title goes through optionalField, unlike the other fields.
      out.optionalField("title", share.group().getTitle());
      out.field("owner", share.owner());
      out.field("editable", share.editable());
      out.field("comments", share.comments());
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

  /**
   * Builds the sharing details.
   */
  public static final class Builder {

    private final List<Share> groups = new ArrayList<>();
    /**
     * Unless set, no groups are hidden and the URI is not public.
     */
    private int hiddenGroups = 0;
    private boolean isPublic = false;

    /** @param hidden the number of groups sharing the URI that the user cannot see */
    public Builder hiddenGroups(int hidden) {
      this.hiddenGroups = hidden;
      return this;
    }

    /** @param isPublic whether the URI belongs to the public group */
    public Builder isPublic(boolean isPublic) {
      this.isPublic = isPublic;
      return this;
    }

    /**
     * @param group      a visible group sharing the URI
     * @param owner      whether it is the group owning the URI
     * @param editable   whether the URI can be edited in that group
     * @param canComment whether the user can comment in that group
     */
    public Builder addGroup(Group group, boolean owner, boolean editable, boolean canComment) {
      // Duplicates are not checked; adding a group twice prints it twice.
      this.groups.add(new Share(group, owner, editable, canComment));
      return this;
    }

    public URISharing build() {
      return new URISharing(this);
    }
  }
}
