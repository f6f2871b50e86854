// Stand-in for Rong Cloud IMKit's IExtensionModule: a module registered with RongExtensionManager.
package io.rong.imkit;

public interface IExtensionModule {
}
