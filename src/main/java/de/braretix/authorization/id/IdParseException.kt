/*
 * Signals text that cannot become an id; the second constructor names the input and the expected
 * type.
 */
package de.braretix.authorization.id

class IdParseException(
  message: String = "Input can't be parsed to an ItemId."
) : IllegalArgumentException(message) {
  constructor(input: String, type: ItemId.Type) :
      this("Input: '$input' is not of the right type: '$type'.")
}
