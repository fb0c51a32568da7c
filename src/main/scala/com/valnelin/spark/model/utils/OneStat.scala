/*
 * Holds one named list of values and checks it against another's list through a caller-supplied
 * predicate and threshold.
 */
package com.valnelin.spark.model.utils

case class OneStat[T](name: String, var value: List[T]) extends Serializable {
  override def toString: String = {
    value.map{elem => s" - $name ->  ${elem.toString} ."}.mkString(" ")
  }

  def compare(other: OneStat[T], thesholds: Double, functionToCompare: (List[T], List[T], Double) => Boolean): Boolean = {
    functionToCompare(this.value, other.value, thesholds)
  }
}
