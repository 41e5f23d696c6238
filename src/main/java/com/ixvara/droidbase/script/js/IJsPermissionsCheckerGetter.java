/*
 * Exposes the TriggersPermissions object that governs the scripts of a scope.
 */
package com.ixvara.droidbase.script.js;

import com.ixvara.droidbase.triggers.TriggersPermissions;

/**
 * A script scope that knows what its scripts are allowed to do.
 */
public interface IJsPermissionsCheckerGetter {
    TriggersPermissions getPermissionsChecker();
}
