package com.valnelin.spark.ml.utils

// todo use better function
// todo rethink argument (params)
/** Range class return values [start,end] with a stepSize
  *
  * @param start : starting value
  * @param end : upper bound (inclusive)
  * @param stepSize : step size
  * @tparam T :Numeric
  */
class RangeObject[T](
    val start: T = 0.0.asInstanceOf[T],
    val end: T = 0.0.asInstanceOf[T],
    val stepSize: T = 0.0.asInstanceOf[T]
) extends Serializable {

  @scala.annotation.tailrec
  private def getValues(sofar: List[T])(implicit n: Numeric[T]): List[T] = {
    // These run on every recursive call, and also for a zero step, so end must never be below
    // start.
    assert(n.toDouble(end) >= n.toDouble(start) + n.toDouble(stepSize),
           "end point need to be at least 1 stepSize bigger than start")
    assert(n.toDouble(end) - n.toDouble(start) >= n.toDouble(stepSize),
           "step? size must be smaller than the difference between end and start")

    // A zero step returns only start, because stepping would never pass end.
    n.toDouble(stepSize) match {
      case 0 =>
        List(start)
      case _ => {
        val over: T = sofar match {
          case Nil => start
          case _   => n.plus(sofar.head, stepSize)
        }
        // Stops once the next value would pass end, so end is included only when hit exactly: 0 to
        // 1 by 0.25 gives 0, 0.25, 0.5, 0.75, 1.0.
        if (n.gt(over, end)) {
          sofar.reverse
        } else {
          sofar match {
            case Nil => getValues(start :: sofar)
            case _   => getValues(n.plus(sofar.head, stepSize) :: sofar)
          }
        }
      }
    }
  }
}

object RangeObject extends Serializable {
  def apply[T](start: T, end: T, stepSize: T)(implicit n: Numeric[T]): List[T] = {
    new RangeObject[T](start, end, stepSize).getValues(List())
  }
}
