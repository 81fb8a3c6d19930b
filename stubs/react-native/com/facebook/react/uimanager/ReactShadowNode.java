/* Stand-in for React Native's ReactShadowNode (see com.facebook.react.ReactPackage): the layout node type of a view manager. */
package com.facebook.react.uimanager;

public interface ReactShadowNode<T extends ReactShadowNode> {
}
