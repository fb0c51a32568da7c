package com.valnelin.spark.ml.utils

import com.valnelin.spark.session.SetSparkRedshiftContext

import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row, SaveMode}
import org.apache.spark.storage.StorageLevel
import org.apache.spark.sql.functions.{col, lit, udf}

import scala.collection.mutable

class PrepareDataToRedshift(sparkSessionVals: SetSparkRedshiftContext) {

  /**
   * Transient and lazy, so the logger is not serialized with the instance and is re-created where
   * it is first used.
   */
  @transient lazy val logg: Logger = Logger.getLogger(this.getClass.getName)
  logg.setLevel(Level.WARN)

  /*
  A udf to extract the ith-element from an array
   */
  def createAColumnWith1PredNoDict(indexPred: Int): org.apache.spark.sql.expressions.UserDefinedFunction =
    // Throws if the array has no element at indexPred; the Double is rendered as text, so 2.0
    // becomes "2.0".
    udf((a: mutable.WrappedArray[Double]) => a(indexPred).toString)

  /*
  A udf to extract the ith-element from an array and translate it with a dictionary given.
   */
  def createAColumnWith1Pred(indexPred: Int, decoder: Map[Double, String]): org.apache.spark.sql.expressions.UserDefinedFunction =
    // Throws if the array has no element at indexPred, or if the value has no entry in decoder.
    udf((a: mutable.WrappedArray[Double]) => decoder(a(indexPred)))

  /**
    * A wrapper to take all ML predictions and add it as a column to the final df
    *
    * @param dataset : A Spark dataFrame (tipically the output of a ML algorithm).
    * @param columns : list of columns we want to have in the final dataset ( excepting the predictions column, that will be added)
    * @param classesIndxToClass : if the predictions are integer referencing to a class, a map to the class
    */

  def saveForRedshift(
                       dataset: Dataset[_],
                       columnPredicted: String,
                       columns: List[String],
                       numPredictions: Int,
                       location : String,
                       classesIndxToClass: Option[Map[String, Double]]) = {

    logg.warn(" Columns to keep : " + s"${columns.mkString(",")}")
    logg.warn(" Location of predictions columns to keep : " + s"${location}")
    logg.warn(" Dictionary class encoding to name : " + s"${classesIndxToClass}")

    var schemaRedshift = new StructType
    val datasetColumns = dataset.columns.toSet.toList
    // Exactly one column name may contain "prediction". Later steps always read the literal column
    // "prediction"; columnPredicted only names the output column.
    var toChangeName = datasetColumns.filter(_.contains("prediction"))
    val predictionsColumns = toChangeName.isEmpty match {
      case true =>
        logg.error("Couldnt find the prediction column !!!!")
        None
      case false =>
        if (toChangeName.size > 1) {
          logg.error("More than one column with predictions, i dont know what to do !!!!")
          None
        } else Some(columnPredicted)
    }

    predictionsColumns match {
        case Some(c) =>
          logg.warn(s"Required Columns : $columns")
          logg.warn(s"Provided columns in the data set: ${dataset.columns.toSet}")
          // An empty columns list fails at columns.head. A duplicate name makes the set smaller
          // than the list, so the assertion fails.
          assert(dataset.columns.toSet.intersect(columns.toSet).size == columns.size,
            "Not all the Columns given to be in the output dataframe are in the original.")
          // The union is positional, so every frame added must follow this order: columns, then c
          // as a nullable string. withColumn appends c last, and dropping prediction and
          // numPredictions restores that order.
          schemaRedshift = dataset.select(columns.head, columns.tail:_*).schema
            .add(new StructField(c, StringType, true))

          /*
            Building an empty final set with the right schema
           */
          var finalData: DataFrame = sparkSessionVals.session.sqlContext.createDataFrame(
            sparkSessionVals.session.sparkContext.emptyRDD[Row], schemaRedshift)

          logg.warn(s"Column in empty finalDataser ${finalData.columns.mkString(",")}")
          // Get the size of predictions for every record in the dataset.
          val addLengthOfPredictions = udf((a: mutable.WrappedArray[Double]) => a.size)

          /*
          we extend the dataset for we add a column that comprises how many predictions per records we have.
          We lose here columns that will not be in redshift neither.

          As well, exploting by all predictions will cause OOM.
           */
          val dataExtended = dataset.withColumn("numPredictions", addLengthOfPredictions(col("prediction"))).select(
            ("prediction" :: "numPredictions" :: columns).head, ("prediction" :: "numPredictions" :: columns).tail:_*)

          logg.warn(s"Columns after extending the finalDataset  dataExtended ${dataExtended.columns.mkString(",")}")
          //we persist here this dataset since we build a pipeline
          // where we filter and extract the predictions for everyone in order.
          dataExtended.persist(StorageLevel.MEMORY_AND_DISK_SER_2)

          // This count also materializes the persisted data that every later filter reads.
          logg.warn("Final data size to redshift : " + dataExtended.count())

          // we add records with no predictions
          val noPredictionsCount = dataExtended.filter(col("numPredictions") === 0).count()
          if (noPredictionsCount > 0) {
            logg.warn("No predictions set is bigger than 0 " + noPredictionsCount + " ")
            // Records without predictions still get one row, with c set to null.
            finalData = finalData.union(dataExtended.filter(col("numPredictions") === 0).withColumn(c, lit(null)).drop("prediction").drop("numPredictions"))
            finalData.show()
          }

          logg.warn(s"Columns after adding 0  dataExtended ${finalData.columns.mkString(",")}")

          /*
            We loop here in order to avoid OOM when adding predictions
            We extract the ith-predictions only for the records that has at least i-predictions.
            Records with more than numPredictions predictions give their first numPredictions.
           */
          for (totalPred <- 1 to numPredictions) {
            logg.warn(s"Spliting records with  : $totalPred " + "predictions ... ")
            val filteredDataFrame = dataExtended.filter(
              if (totalPred == numPredictions) col("numPredictions") >= totalPred else col("numPredictions") === totalPred)
            for (idx <- 0 until totalPred) {
              logg.warn(s"Pocessing $idx" + " record ... ")
              classesIndxToClass match {
                case Some(dic) =>
                  // If two class names share the same code, only one of them survives the
                  // inversion.
                  val invertedClassesIndxToClass = dic.toList.map { case (string, double) => (double, string) }.toMap
                  val auxToPred = filteredDataFrame.withColumn(c, createAColumnWith1Pred(idx, invertedClassesIndxToClass)(col("prediction")))
                  logg.warn("Adding it to the final set")
                  if (auxToPred.count() > 0) {
                    finalData = finalData.union(auxToPred.drop("prediction").drop("numPredictions"))
                    auxToPred.show()
                  }
                case _ =>
                  val auxToPred = filteredDataFrame.withColumn(c, createAColumnWith1PredNoDict(idx)(col("prediction")))
                  logg.warn("Adding it to the final set")
                  if (auxToPred.count() > 0) {
                    finalData = finalData.union(auxToPred.drop("prediction").drop("numPredictions"))
                    auxToPred.show()
                  }
              }
            }
          }

          logg.warn("FINAL PREDICTIONS .....")

          finalData = finalData.withColumn("data_source", lit("estimated"))
          logg.warn("Number of records in final dataset : " + finalData.count())
          logg.warn("Final daatset sample : ")
          finalData.show()

          // The location is given without a scheme. Overwrite replaces whatever already exists at
          // that path.
          finalData.write.mode(SaveMode.Overwrite).parquet("s3a://"+location)
          dataExtended.unpersist()
        case None =>
          logg.error("Couldn't finished ")
          throw new Exception
    }
  }
}

object PrepareDataToRedshift {
  def apply(sparkSessionVals: SetSparkRedshiftContext): PrepareDataToRedshift =
    new PrepareDataToRedshift(sparkSessionVals)
}
