// Stand-in for Rong Cloud IMKit's IPluginModule: an entry of the conversation input's plugin panel.
package io.rong.imkit.plugin;

public interface IPluginModule {
}
