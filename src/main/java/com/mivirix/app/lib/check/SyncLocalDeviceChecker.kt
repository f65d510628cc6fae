package com.mivirix.app.lib.check

import com.mivirix.app.lib.repository.Repository

/**
 * Gives code that runs outside the app's screens (the home-screen widgets) the repository the app uses,
 * so that they read the same signed-in token and cached device state.
 */
object SyncLocalDeviceChecker {
    val repository: Repository get() = Repository.globalRepository
}
