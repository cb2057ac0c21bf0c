/*
 * What the stage screen does once the page has reported its stage (and so its login): open the
 * circle list to add a stream, open a room's information, or join a circle room.
 */
package com.elrivan.bstage.browser.action

enum class PendingAction {
    None,
    AddStream,
    JoinRoom,
    JoinCircle
}
