package com.miderel.apps.mpa.engine;

import com.miderel.apps.mpa.model.samplelibrary.GroupNode;

import java.util.List;

/**
 * Pairs a node with its loaded children. The list is kept as passed, not copied.
 */
public final class SampleLibraryState$NodeData extends SampleLibraryState$Data {

   private static final long serialVersionUID = 1L;

   private GroupNode node;

   private List children;

   public SampleLibraryState$NodeData(GroupNode node, List children) {
      this.node = node;
      this.children = children;
   }

   public List getChildren() {
      return children;
   }

   public GroupNode getNode() {
      return node;
   }
}
