/*
 * Stores TreePaths as a prefix tree of TreeElements under a root that holds no data, matching
 * segments by identity. Each entry in a child map counts the added paths that pass through that
 * child, and TreeElement uses those counts to tell where a stored path ends. hasShorterMatch
 * reports whether a stored path equals or is a prefix of the given path, and toTreePaths rebuilds
 * the stored paths from the tree.
 */
package com.calveria.emf.extras.treeviewer.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreePath;

public class TreePathHolder {

    protected TreeElement root = new TreeElement();

    public TreePathHolder() {
    }

    public boolean hasShorterMatch(TreePath treePath) {

        // A null or empty path never matches.
        if(treePath != null && treePath.getSegmentCount() != 0) {
            return root.isShorterMatch(treePath, 0, true);
        }
        else {
            return false;
        }
    }

    public void removeLongerMatches(TreePath treePath) {
    }

    /**
     * Follows the shared prefix and increments counts along it. At the first unmatched segment it
     * creates a chain for the rest with count 1 and returns. Adding [a,b] and then [a,c] gives
     * a:2, b:1, c:1. Adding [a,b] twice gives a:2, b:2.
     */
    public void add(TreePath treePath) {

        TreeElement currentTreeElement = root;

        TreeElement parent = currentTreeElement;
        int treePathSegmentCount = treePath.getSegmentCount();

        for(int segmentIndex = 0; segmentIndex < treePathSegmentCount; segmentIndex++) {
            Object segment = treePath.getSegment(segmentIndex);
            TreeElement element = null;
            Integer count = null;
            for(TreeElement currentElement : currentTreeElement.getChildren().keySet()) {
                if(currentElement.getData() == segment) {
                    count = currentTreeElement.getChildren().get(currentElement);
                    element = currentElement;
                    parent = currentTreeElement;
                    currentTreeElement = element;
                    break;
                }
            }

            // New TreeElement match
            if(count == null) {
                // The new branch hangs off the last matched element, or off the root if nothing
                // matched.
                parent = currentTreeElement;
                // Create the children
                for(int i=segmentIndex; i<treePath.getSegmentCount(); i++) {
                    Object nextSegment = treePath.getSegment(i);
                    TreeElement nextTreeElement = new TreeElement();
                    nextTreeElement.setData(nextSegment);
                    nextTreeElement.setParent(parent);
                    parent.getChildren().put(nextTreeElement, 1);
                    parent = nextTreeElement;
                }
                return;
            }
            else {
                // Matches an existing TreeElement
                count = count + 1;
                // parent was set to the map holding the matched child, so the updated count goes
                // to the right entry.
                parent.getChildren().put(currentTreeElement, count);
            }
        }
    }

    /**
     * Duplicate paths come back once, because each element that ends a stored path adds its path
     * once.
     */
    public List<TreePath> toTreePaths() {
        List<TreePath> results = new ArrayList<TreePath>();

        for(TreeElement child : this.getRoot().getChildren().keySet()) {
            // The root has no data, so each path starts at the first segment.
            TreePath treePathToTreeElement = new TreePath(new Object[]{child.getData()});
            results.addAll(child.getTreePaths(treePathToTreeElement));
        }

        return results;
    }

    public TreeElement getRoot() {
        return root;
    }

}
