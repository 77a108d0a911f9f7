/*
 * Declares an empty OrderToItemAdapter class with no members or supertype.
 */
package com.garrolia.deyanshop.ui.adapter

class OrderToItemAdapter
