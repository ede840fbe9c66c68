package com.lorriro.tez.model

/**
 * A customer's accounts block; no screen reads its fields.
 */
class Accounts
