package com.mirora.support;

import com.mirora.Owner;

import java.util.ArrayList;

/**
 * Groups overlay items with the Owner they belong to. The list is stored as given, not copied.
 */
class ItemGroup {

  /**
   * The items held by this group.
   */
  ArrayList<OverlayItem> items;
  /**
   * The Owner this group belongs to.
   */
  Owner owner;
  
  ItemGroup(Owner owner, ArrayList<OverlayItem> items) {
      this.owner = owner;
      this.items = items;
  }
}
