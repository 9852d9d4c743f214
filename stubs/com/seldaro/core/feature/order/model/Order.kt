// Stand-in for the maker's order model (com.seldaro.core.feature.order.model): PrinterService takes an
// Order, and the printing library calls none of its members.
package com.seldaro.core.feature.order.model

class Order
