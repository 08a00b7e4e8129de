package kh

/** The camera's capture intents under the wizard's name. */
typealias CameraIntents = camera.CameraIntents
