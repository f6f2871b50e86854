/*
 * Subclasses the kit's default extension module and returns the parent's plugin list unchanged.
 * Its companion helper swaps the first registered DefaultExtensionModule for a new
 * RongExtensionModule.
 */
package com.fenrirex.core.im

import io.rong.imkit.DefaultExtensionModule
import io.rong.imkit.IExtensionModule
import io.rong.imkit.RongExtensionManager
import io.rong.imkit.plugin.IPluginModule
import io.rong.imlib.model.Conversation

class RongExtensionModule : DefaultExtensionModule() {

    override fun getPluginModules(conversationType: Conversation.ConversationType?): List<IPluginModule> {
        return super.getPluginModules(conversationType)
    }

    companion object {
        // Replaces the SDK's default extension module with this one
        fun setExtensionModule() {
            // Returns without changes when the manager has no module list.
            val moduleList = RongExtensionManager.getInstance().extensionModules ?: return
            var defaultModule: IExtensionModule? = null
            // The is-check also matches subclasses, so calling this again replaces an already
            // installed RongExtensionModule with a fresh one.
            for (module in moduleList) {
                if (module is DefaultExtensionModule) {
                    defaultModule = module
                    break
                }
            }
            // If no DefaultExtensionModule is registered, nothing is added.
            if (defaultModule != null) {
                RongExtensionManager.getInstance().unregisterExtensionModule(defaultModule)
                RongExtensionManager.getInstance().registerExtensionModule(RongExtensionModule())
            }
        }
    }
}
