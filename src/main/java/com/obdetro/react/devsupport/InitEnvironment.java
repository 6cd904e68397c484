package com.obdetro.react.devsupport;

/**
 * Where a hybrid id loads its JS bundles from: the dev server, the beta branch or the release
 * package.
 */
public enum InitEnvironment {
    DEV, BETA, RELEASE
}
