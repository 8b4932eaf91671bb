package com.galvivo.base

/**
 * The base of the SDK's data models, which the game reads field by field.
 */
open class DataModel
