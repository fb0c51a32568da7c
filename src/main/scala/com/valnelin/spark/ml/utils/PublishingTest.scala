package com.valnelin.spark.ml.utils

import org.apache.log4j.{Level, Logger}

// Todo link it with the metaData
/** options available at Publishing Test modules
  */
object PublishingTest {
  @transient lazy val logg: Logger = Logger.getLogger(this.getClass.getName)
  // The level is ERROR, so the checks log through error to be printed; the warn on the next line
  // falls below it.
  logg.setLevel(Level.ERROR)
  logg.warn("Starting completion_rate application")

  /**
   * Names match case-insensitively, and unknown ones are logged and dropped, so the result can be
   * shorter than the input. The array must be non-empty.
   */
  def getFunctions(
      typesOfFunc: Array[String]
  ): List[(List[Double], List[Double], Double) => Boolean] = {
    collectFunctions(typesOfFunc, List())
  }

  private def chooseFunc(what: String): Option[(List[Double], List[Double], Double) => Boolean] =
    what.toLowerCase match {
      case "range" =>
        Some((tmp: List[Double], act: List[Double], threshold: Double) =>
          checkRangeQuantity(tmp, act, threshold))
      case "bigger" =>
        Some((tmp: List[Double], act: List[Double], threshold: Double) =>
          checkBiggerQuantity(tmp, act, threshold))
      case "smaller" =>
        Some((tmp: List[Double], act: List[Double], threshold: Double) =>
          checkSmallerQuantity(tmp, act, threshold))
      case _ =>
        logg.error(s"what is not in [range,bigger,smaller]")
        None
    }

  // Collects the known check functions in input order, skipping unknown names
  @scala.annotation.tailrec
  private def collectFunctions(
      a: Array[String],
      f: List[(List[Double], List[Double], Double) => Boolean]
  ): List[(List[Double], List[Double], Double) => Boolean] = {
    // Functions are prepended while recursing and reversed once at the end, which keeps input
    // order.
    if (a.length == 1) {
      chooseFunc(a.last) match {
        case Some(ff) => (ff :: f).reverse
        case None     => f.reverse
      }
    } else {
      chooseFunc(a.head) match {
        case Some(fff) => collectFunctions(a.tail, fff :: f)
        case None      => collectFunctions(a.tail, f)
      }
    }
  }

  /** have a predefined range of possible values return true if the new value is within the range
    * act(head) +- th * act(head)
    *
    * @param tmp : New param resulting from new trained model
    * @param act: Old param from Old model
    * @param threshold: desired threshold
    * @return
    */
  def checkRangeQuantity(tmp: List[Double], act: List[Double], threshold: Double): Boolean = {
    // Only the heads are compared, and empty lists throw. With act 0.5 and threshold 0.1, this is
    // true only when tmp.head is strictly between 0.45 and 0.55.
    val test = Math.abs(tmp.head - act.head)
    logg.error(
      s"test value $test change within  the range [-${act.head * threshold},+${act.head * threshold}]"
    )
    if (test < act.head * threshold) true
    else false
  }

  /** Check that a new value is bigger than a previous one at least by the given threshold act.head*th
    *
    * @param tmp : New param resulting from new trained model
    * @param act: Old param from Old model
    * @param threshold: desired threshold
    * @return
    */
  def checkBiggerQuantity(tmp: List[Double], act: List[Double], threshold: Double): Boolean = {
    logg.error(
      s"Check name Bigger -> testing  new : $tmp vs  old: $act  with a minimum increase of ${act.head * threshold}"
    )
    // With act 0.5 and threshold 0.1, tmp.head must exceed 0.55.
    if (tmp.head > act.head + (act.head * threshold)) true else false
  }

  /** Check that a new value is smaller than a previous one at least by the given threshold act.head*th
    *
    * @param tmp : New param resulting from new trained model
    * @param act: Old param from Old model
    * @param threshold: desired threshold
    * @return
    */
  def checkSmallerQuantity(tmp: List[Double], act: List[Double], threshold: Double): Boolean = {
    logg.error(
      s"Check name smaller -> testing  new : $tmp vs  old: $act , withn a minimum decrease of ${act.head * threshold}"
    )
    // With act 0.5 and threshold 0.1, tmp.head must be below 0.45.
    if (tmp.head < act.head - (act.head * threshold)) true else false
  }
}
