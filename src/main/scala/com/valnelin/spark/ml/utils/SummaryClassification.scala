/*
 * Summarises classifier output held in a two-column DataFrame of label and prediction. Each
 * summary class counts (label, predicted) pairs with a Spark aggregate into a confusion matrix.
 * From that matrix it derives true positives, false negatives and false positives per class, then
 * per-class count, precision, recall and F1. Those feed the pooled, count-weighted and plain-mean
 * scores in ClassificationGoodnessOfFit. The multi-class variant reads an array of predictions per
 * row, the one-class variant a single prediction; all values are computed eagerly in declaration
 * order during construction.
 */
package com.valnelin.spark.ml.utils

import org.apache.spark.sql.DataFrame

import scala.collection.mutable

/**
 * Result shape shared by both summaries below; each fills every field in its constructor.
 */
trait SummaryClassification extends Serializable {
  val confusionMatrixExtended  :  Map[(Double, Double), (Int, Double)]
  val confusionMatrix : Map[(Double, Double), Int]
  val statsPerClass : Map[Double, (Int, Double, Double, Double)] // num , precision, recall, f1
  val f1_val : ClassificationGoodnessOfFit
}

/**
 * Each triple is (precision, recall, F1). all pools counts over every class, weighted averages
 * per-class scores by class count, and unweighted takes their plain mean.
 */
case class ClassificationGoodnessOfFit(all:(Double, Double, Double), weighted: (Double, Double, Double), unweighted : (Double, Double, Double))

object SummaryClassificationMultiClassPrediction2 extends Serializable {

  /**
   * T is not used; the call only constructs the summary.
   */
  def apply[T](data: DataFrame): SummaryClassificationMultiClassPrediction2 = {
    new SummaryClassificationMultiClassPrediction2(data)
  }

}

/**
 * Expects label as Double and prediction as an array of Double, so one row can add several cells
 * to the confusion matrix.
 */
class SummaryClassificationMultiClassPrediction2(val data: DataFrame) extends SummaryClassification {

  private val columns = data.columns
  // These checks run in the constructor, so a wrongly shaped frame fails with an AssertionError
  // before any aggregation.
  assert(columns.size == 2, "The number of columns in the data frame must be 2")
  assert(columns(0) == "label" && columns(1) == "prediction", "Column must be label and the second predicted")

  // Prints up to 100 rows, untruncated, to standard output on every construction, which runs a
  // Spark job of its own.
  data.show(100, false)

  private val dataToRdd: org.apache.spark.rdd.RDD[(Double, Array[Double])] = {
    import data.sqlContext.implicits._
    // The session implicits supply the tuple encoder that this conversion needs.
    data.as[(Double, Array[Double])].rdd
  }

  private def withIn(aggregator: mutable.Map[(Double, Array[Double]), Int], elem: (Double, Array[Double])) = {
    aggregator += (elem -> (aggregator.getOrElse(elem, 0) + 1))
    aggregator
  }

  // Counts every (label, predicted) pair; a row without predictions counts as (label, -1.0)
  private def withIn2(aggregator: mutable.Map[(Double, Double), Int], elem: (Double, Array[Double])) = {
    if (elem._2.isEmpty) {
      aggregator += ((elem._1, -1.0) -> (aggregator.getOrElse((elem._1, -1.0), 0) + 1))
    }
    else {
      // Each prediction in the array adds one count, so a row with three predictions contributes
      // three pairs.
      elem._2.foreach(e => {
        aggregator += ((elem._1, e) -> (aggregator.getOrElse((elem._1, e), 0) + 1))
      })
    }

    aggregator
  }

  /**
   * Merge step of aggregate: adds one partition's counts into the accumulator, e.g. {(1,1)->2}
   * merged into {(1,1)->3} gives {(1,1)->5}.
   */
  private def between(aggregator: mutable.Map[(Double, Double), Int], elem: mutable.Map[(Double, Double), Int]) = {
    elem.foreach(i => {
      aggregator += (i._1 -> (aggregator.getOrElse(i._1, 0) + i._2))
    })
    aggregator
  }

  val confusionMatrix: Map[(Double, Double), Int] = {
    // Each partition starts from an empty map, folds its rows with withIn2, and between merges the
    // partition maps; the merged map comes back to the driver.
    dataToRdd.aggregate(mutable.Map[(Double, Double), Int]())(withIn2, between).toMap
  }

  /**
   * Number of counted pairs; with array predictions this can exceed the row count.
   */
  val total: Double = {
    confusionMatrix.toList.map(x => x._2).sum.toDouble
  }

  val confusionMatrixExtended: Map[(Double, Double), (Int, Double)] = {
    // Runs the same aggregation again instead of reusing confusionMatrix, so it is a second Spark
    // job. Each cell gets its share of total, e.g. 5 of 20 pairs gives (5, 0.25).
    dataToRdd.aggregate(mutable.Map[(Double, Double), Int]())(withIn2, between).map(e => (e._1, (e._2, e._2 / total))).toMap
  }

  private val truePositives: Map[Double, Int] = {
    // Sums the diagonal cells per class, e.g. (2.0,2.0)->7 gives 2.0->7; a class never predicted
    // correctly has no entry.
    confusionMatrix.toList.filter(x => x._1._2 == x._1._1).map(x => (x._1._1, x._2)).groupBy(x => x._1).map(x => (x._1, x._2.map(y => y._2).sum))
  }

  private val falseNegatives: Map[Double, Int] = {
    // Off-diagonal cells keyed by true label: pairs of this class that were predicted as something
    // else.
    confusionMatrix.toList.filter(x => x._1._2 != x._1._1).map(x => (x._1._1, x._2)).groupBy(x => x._1).map(x => (x._1, x._2.map(y => y._2).sum))
  }

  private val falsePositives: Map[Double, Int] = {
    // Off-diagonal cells keyed by predicted value, so the -1.0 marker for empty predictions is
    // counted here too.
    confusionMatrix.toList.filter(x => x._1._2 != x._1._1).map(x => (x._1._2, x._2)).groupBy(x => x._1).map(x => (x._1, x._2.map(y => y._2).sum))
  }

  val statsPerClass: Map[Double, (Int, Double, Double, Double)] = {
    val accuracy = mutable.Map[Double, (Int, Double, Double, Double)]()
    // Classes come only from true labels; a value that is only ever predicted gets no entry.
    val labels = confusionMatrix.toList.map(x => x._1._1).toSet.toList

    labels.foreach(grp => {
      // num counts every pair with this true label, including misclassified ones.
      val num = confusionMatrix.toList.filter(x => x._1._1 == grp).map(x => x._2).sum
      // A missing count is 0, e.g. 3 true positives and no false positives give 3 / 3 = 1. A class
      // without true positives gets 0 for all three, so f1 is never NaN.
      val tp = truePositives.getOrElse(grp, 0)
      val precision = if (tp == 0) 0.0 else tp.toDouble / (tp + falsePositives.getOrElse(grp, 0))
      val recall = if (tp == 0) 0.0 else tp.toDouble / (tp + falseNegatives.getOrElse(grp, 0))
      val f1 = if (tp == 0) 0.0 else 2 * (precision * recall) / (precision + recall)
      accuracy += (grp -> (num, precision, recall, f1))
    })
    accuracy.toMap
  }

  val f1_val: ClassificationGoodnessOfFit = {
    // The denominator is at least 1, which only matters on empty data, e.g. 8 TP and 2 FP give 8 / 10.
    val precision = truePositives.values.sum.toDouble / math.max(1, truePositives.values.sum + falsePositives.values.sum)
    val recall = truePositives.values.sum.toDouble / math.max(1, truePositives.values.sum + falseNegatives.values.sum)
    // With no true positives at all, precision and recall are both 0 and this gives 0/0, i.e. NaN.
    val f1 = 2 * (precision * recall) / (precision + recall)

    val allAverage = (precision, recall, f1)

    // Sums count, precision, recall and f1 over classes; the count total equals total.
    val allUnWeighted = statsPerClass.values.foldLeft(0, 0D, 0D, 0D)((agg, n) =>
      (agg._1 + n._1, agg._2 + n._2, agg._3 + n._3, agg._4 + n._4))

    // Plain mean over classes; with no classes this divides by zero and gives NaN.
    val allUnWeightedAverage = (allUnWeighted._2 / statsPerClass.size,
      allUnWeighted._3 / statsPerClass.size,
      allUnWeighted._4 / statsPerClass.size)

    val allWeighted = statsPerClass.values.foldLeft(0, 0D, 0D, 0D)((agg, n) => {
      // Weights sum to 1, e.g. counts 30 and 70 give 0.3 and 0.7.
      val w = n._1.toDouble / allUnWeighted._1.toDouble
      (agg._1 + n._1, agg._2 + n._2 * w, agg._3 + n._3  * w, agg._4 + n._4  * w)
    })

    // The fold already multiplied by the weights, so these sums need no further division.
    val allWeightedAverage = (allWeighted._2, allWeighted._3, allWeighted._4)

    ClassificationGoodnessOfFit(allAverage, allWeightedAverage, allUnWeightedAverage)
  }
}

object SummaryClassificationOneClassPrediction2 extends Serializable {

  def apply[T](data: DataFrame): SummaryClassificationOneClassPrediction2 = {
    new SummaryClassificationOneClassPrediction2(data)
  }

}

/**
 * Same pipeline as the multi-class summary, but each row holds one prediction, so every row adds
 * exactly one cell and total equals the row count.
 */
class SummaryClassificationOneClassPrediction2(val data: DataFrame) extends  SummaryClassification with Serializable {

  private val columns = data.columns

  assert(columns.size == 2, "The number of columns in the data frame must be 2")
  assert(columns(0) == "label" && columns(1) == "prediction", "Column must be labels and the second predicted")

  data.show(100, false)

  private val dataToRdd: org.apache.spark.rdd.RDD[(Double, Double)] = {
    import data.sqlContext.implicits._
    data.as[(Double, Double)].rdd
  }

  private def withIn(aggregator: mutable.Map[(Double, Double), Int], elem: (Double, Double)) = {
    // The whole (label, prediction) tuple is the key, e.g. three rows of (1.0, 0.0) give
    // (1.0,0.0)->3.
    aggregator += (elem -> (aggregator.getOrElse(elem, 0) + 1))
    aggregator
  }

  private def between(aggregator: mutable.Map[(Double, Double), Int], elem: mutable.Map[(Double, Double), Int]) = {
    elem.foreach(i => {
      aggregator += (i._1 -> (aggregator.getOrElse(i._1, 0) + i._2))
    })
    aggregator
  }

  val confusionMatrix: Map[(Double, Double), Int] = {
    // Folds rows with withIn and merges partition maps with between, starting each partition from
    // an empty map.
    dataToRdd.aggregate(mutable.Map[(Double, Double), Int]())(withIn, between).toMap
  }

  val total: Double = {
    confusionMatrix.toList.map(x => x._2).sum.toDouble
  }

  val confusionMatrixExtended: Map[(Double, Double), (Int, Double)] = {
    // A second aggregation job; each cell's count is paired with its share of total.
    dataToRdd.aggregate(mutable.Map[(Double, Double), Int]())(withIn, between).map(e => (e._1, (e._2, e._2 / total))).toMap
  }

  private val truePositives : Map[Double, Int] = {
    // Diagonal cells summed per class.
    confusionMatrix.toList.filter(x => x._1._1 == x._1._2).map(x => (x._1._1, x._2)).groupBy(x => x._1).map(x => (x._1, x._2.map(y => y._2).sum))
  }

  private val falseNegatives : Map[Double, Int] = {
    // Off-diagonal cells keyed by true label.
    confusionMatrix.toList.filter(x => x._1._1 != x._1._2).map(x => (x._1._1, x._2)).groupBy(x => x._1).map(x => (x._1, x._2.map(y => y._2).sum))
  }

  private val falsePositives : Map[Double, Int] = {
    // Off-diagonal cells keyed by predicted value; a predicted value that is never a label still
    // gets an entry here.
    confusionMatrix.toList.filter(x => x._1._1 != x._1._2).map(x => (x._1._2, x._2)).groupBy(x => x._1).map(x => (x._1, x._2.map(y => y._2).sum))
  }

  val statsPerClass : Map[Double, (Int, Double, Double, Double)] = {
    val accuracy = mutable.Map[Double, (Int, Double, Double, Double)]()
    // Only true labels define classes.
    val labels = confusionMatrix.toList.map(x =>x._1._1).toSet.toList

    labels.foreach(grp => {
      val num = confusionMatrix.toList.filter(x => x._1._1 == grp).map(x => x._2).sum
      // As in the multi-class summary: a missing count is 0, and no true positives give 0.
      val tp = truePositives.getOrElse(grp, 0)
      val precision = if (tp == 0) 0.0 else tp.toDouble / (tp + falsePositives.getOrElse(grp, 0))
      val recall = if (tp == 0) 0.0 else tp.toDouble / (tp + falseNegatives.getOrElse(grp, 0))
      val f1 = if (tp == 0) 0.0 else 2 * (precision * recall) / (precision + recall)
      accuracy += (grp -> (num, precision, recall, f1))
    })
    accuracy.toMap
  }

  val f1_val : ClassificationGoodnessOfFit = {
    // Empty data or no true positives give NaN here or in f1.
    val precision = truePositives.values.sum.toDouble /   (truePositives.values.sum + falsePositives.values.sum)
    // Unlike the multi-class summary, these denominators have no lower bound of 1.
    val recall = truePositives.values.sum.toDouble /   (truePositives.values.sum + falseNegatives.values.sum)
    val f1 = 2 * (precision * recall) / (precision + recall)

    val allAverage = (precision, recall, f1)

    // Sums count, precision, recall and f1 over classes; the count total equals the row count.
    val allUnWeighted = statsPerClass.values.foldLeft(0, 0D, 0D, 0D)( (agg, n ) => (agg._1 + n._1, agg._2 + n._2, agg._3 + n._3,  agg._4 + n._4))

    val allUnWeightedAverage = ( allUnWeighted._2 / statsPerClass.size,
      allUnWeighted._3 / statsPerClass.size,
      allUnWeighted._4 / statsPerClass.size)

    // Each class is weighted by its share of rows, e.g. 30 of 100 rows gives 0.3.
    val allWeighted = statsPerClass.values.foldLeft(0, 0D, 0D, 0D)( (agg, n ) => {
      val w = n._1.toDouble / allUnWeighted._1.toDouble
      (agg._1 + n._1, agg._2 + n._2 * w, agg._3 + n._3 * w,  agg._4 + n._4 * w)
    })

    val allWeightedAverage = (allWeighted._2, allWeighted._3, allWeighted._4)

    ClassificationGoodnessOfFit(allAverage, allWeightedAverage, allUnWeightedAverage)
  }

}
