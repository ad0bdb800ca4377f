package com.calveria.emf.extras.treeviewer.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.TreePath;

public class TreeElement {

    protected Object data = null;
    protected Map<TreeElement,Integer> children  = new HashMap<TreeElement, Integer>();
    protected TreeElement parent;

    public TreeElement() {
    }

    public TreeElement getChild(Object data) {
        for(TreeElement child : this.getChildren().keySet()) {
            if(child.getData() == data) {
                return child;
            }
        }
        return null;
    }

    public boolean isShorterMatch(TreePath treePath, int index, boolean isRoot) {
        boolean result = false;
        // All the segments of the TreePath have been matched;
        // it matches if a stored path ends at this TreeElement.
        if(index == treePath.getSegmentCount()) {
            return this.isLeaf();
        }

        Object segment = treePath.getSegment(index);
        TreeElement next = this.getChild(segment);
        if(next != null) {
            // If we have reached a leaf and there is still
            // some elements left in the TreePath then this is a shorter match
            // regardless of next
            if(this.isLeaf())
                return true;

            // If isShorterMatch return true then
            // this has the same elements as treePath
            result = next.isShorterMatch(treePath, index+1, false);
        }
        else {
            // We do not match the tree path.
            // Below the root this counts as a shorter match if a stored path ends here,
            // at the root it is no match at all.
            if(!isRoot) {
                return this.isLeaf();
            }
        }
        return result;
    }

    // A stored path ends here if more paths pass through this element than through its children.
    private boolean isLeaf() {

        int sum = 0;
        for(TreeElement child : children.keySet()) {
            sum += children.get(child);
        }

        if(this.getParent() != null) {
            Integer count = this.getParent().getChildren().get(this);
            if(count > sum)
                return true;
        }

        return false;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public TreeElement getParent() {
        return parent;
    }

    public void setParent(TreeElement parent) {
        this.parent = parent;
    }

    public Map<TreeElement, Integer> getChildren() {
        return children;
    }

    public void setChildren(Map<TreeElement, Integer> children) {
        this.children = children;
    }

    public List<TreePath> getTreePaths(TreePath treePathToTreeElement) {

        List<TreePath> results = new ArrayList<TreePath>();

        for(TreeElement child : this.getChildren().keySet()) {
            TreePath childPath = treePathToTreeElement.createChildPath(child.getData());
            results.addAll(child.getTreePaths(childPath));
        }

        if(this.isLeaf()) {
            results.add(treePathToTreeElement);
        }

        return results;
    }

}
