/*
 * Combines several models' prediction columns, those whose name contains "_model_label", into one
 * predicted class per row by weighted voting, as a Spark ML Transformer. transform builds a
 * per-row array of votes, repeating each model's output by its integer weight, then findBestByMax
 * keeps the most frequent class, or two classes on a tie. When an original_classes column is
 * present, it scores the result twice: once on all rows, and once on only the rows with a
 * non-empty prediction. It appends the metrics to statsTest and, through getNegativeSamples,
 * uploads JSON of missed rows and the confusion matrix. The setters must run before transform,
 * because transform and getNegativeSamples read every param through $; statsTest and
 * negativeSamples keep growing over repeated calls.
 */
package com.valnelin.spark.ml.ensemble

import better.files.File
import com.valnelin.spark.ml.utils._
import com.valnelin.spark.ml.utils.NegativeSamplesConverter._
import com.valnelin.spark.model.utils.{OneStat, Stats, WriteTxtFile}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, lit, size, udf}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Dataset}
import org.apache.spark.storage.StorageLevel
import play.api.libs.json.{JsValue, Json}

import java.text.SimpleDateFormat
import java.util.Calendar
import scala.collection.mutable.WrappedArray
import scala.util.Try

/**
  *
  * Select the most predicted class using as a criteria the different classifiers selected
  * Parameters :
  * - IdCol : Unique identifier of the dataset
  * - UseCaseMapping : Dictionary of Classes to be predicted
  * - EnsembleModelWeights : Weights of the models to be ensembled List[(Column name,weight)]
  * - AwsProfile : AWS Profile to be used to save the stats
  * - TmpModels : Route where the stats of the model are going to be saved (Something like : "s3a://..../(staging/production)/")
  * - TmpNegativeSamples : File Name where the negative cases are going to be saved
  * - TmpNegativeSamplesFilteredByNoPred : File Name where the negative cases filtered by no predictions are going to be saved
  *
  *
  *
  **/
class EnsembleModel (override val uid: String)
  extends Transformer with ParamsEnsemble {

  // Logger
  @transient lazy val logg: Logger = Logger.getLogger(getClass.getName)
  // Every message in this class is logged at warn, so the WARN level keeps all of them visible.
  logg.setLevel(Level.WARN)

  private var statsInfo:Stats[String] = new Stats[String]()
  /**
   * Filled only inside transform; getStatsTest refers to this same object, so callers read the
   * metrics through it after transform has run.
   */
  private var statsTest:Stats[Double] = new Stats[Double]()
  /**
   * getNegativeSamples prepends one "ensemble" entry per call and serialises the whole object, so
   * each later upload also contains every earlier entry.
   */
  var negativeSamples: NegativeSamples = new NegativeSamples()

  //INFO OF THE PROCESS
  val getStatsInfo: Stats[String] = statsInfo

  //TEST PERFORMANCE
  val getStatsTest: Stats[Double] = statsTest

  /**
   * Without an explicit uid, one is generated with a random suffix after the given prefix.
   */
  def this() = this(Identifiable.randomUID("Feature Creator"))

  def copy(extra: ParamMap): EnsembleModel = defaultCopy(extra)

  def setIdCol(value: String): this.type = {
    logg.warn(s"Setting the properties ${IdCol.doc} mapping param to $value")
    set(IdCol, value)
  }

  def setUseCaseMapping(value: Option[Map[String, Double]]): this.type = {
    logg.warn(s"Setting the properties ${UseCaseMapping.doc} mapping param to $value")
    set(UseCaseMapping, value)
  }

  /**
   * Each entry must be "name,weight", e.g. "rf_model_label,2" becomes ("rf_model_label", 2.0); a
   * missing comma or a non-numeric weight throws, and fields after the second are ignored.
   */
  def setEnsembleModelWeights(value: List[String]): this.type = {

    //Getting the vals from the argument
    val valsTranformed: List[(String, Double)] = value.map{
      ee =>
        val aux = ee.split(",")
        (aux(0),aux(1).toDouble)
    }

    logg.warn(s"Setting the properties ${EnsembleModelWeights.doc} mapping param to $value")
    set(EnsembleModelWeights, valsTranformed)

  }

  def setTmpModels(value: String): this.type = {
    logg.warn(s"Setting the properties ${TmpModels.doc} mapping param to $value")
    set(TmpModels, value)
  }

  def setAwsProfile(value: String): this.type = {
    logg.warn(s"Setting the properties ${AwsProfile.doc} mapping param to $value")
    set(AwsProfile, value)
  }

  def setTmpNegativeSamples(value: String): this.type = {
    logg.warn(s"Setting the properties ${TmpNegativeSamples.doc} mapping param to $value")
    set(TmpNegativeSamples, value)
  }

  def setTmpNegativeSamplesFilteredByNoPred(value: String): this.type = {
    logg.warn(s"Setting the properties ${TmpNegativeSamplesFilteredByNoPred.doc} mapping param to $value")
    set(TmpNegativeSamplesFilteredByNoPred, value)
  }

  /**
   * The prediction field replaces an existing one in its current position rather than being
   * appended, so column order stays as it was.
   */
  override def transformSchema(schema: StructType): StructType = {

    // With model label columns transform gives the voted classes in prediction, in place of any
    // earlier one; without them an empty ensemble_prediction.
    if (schema.fieldNames.exists(_.contains("_model_label"))) {
      val prediction = StructField("prediction", ArrayType(DoubleType, false), nullable = true)
      if (schema.fieldNames.contains("prediction")) StructType(schema.map(f => if (f.name == "prediction") prediction else f))
      else schema.add(prediction)
    }
    else schema.add(StructField("ensemble_prediction", StringType, nullable = true))

  }

  /**
    * UDF to combine a weigth (w: Double) with an Array (a:WrappedArray[Double]) and a value (d: Double)
    * @param w : weight to be used
    * @return the Array with the value appended w times
    */
  def addDoubleToArray(w: Double): UserDefinedFunction = {
    // The weight is truncated by toInt, so 2.7 adds two copies and any weight below 1 adds none;
    // e.g. a=[1.0], value 3.0, w=2 gives [1.0, 3.0, 3.0].
    udf[WrappedArray[Double],WrappedArray[Double],Double](_ ++ Array.fill(w.toInt)(_))
  }

  /**
    * UDF to combine Array[Double], d : WrappedArr[Double]
    * @param w : weight
    * @return : Array[Double] ++ w * WrappedArray[Double]
    */
  def addArrayDoubleToArrayDouble(w: Double): UserDefinedFunction = {
    // Appends the whole array d once per integer unit of weight; e.g. a=[1.0], d=[2.0, 5.0], w=2
    // gives [1.0, 2.0, 5.0, 2.0, 5.0].
    udf[WrappedArray[Double], WrappedArray[Double],WrappedArray[Double]](
      (a:WrappedArray[Double],d:WrappedArray[Double]) =>
        {
          var output = a
          (0 until w.toInt).foreach{
            _ =>
              output = output ++ d
          }
          output

        })
  }

  /**
    *
    * UDF to find the most frequent Class : output is List[Double] to take into account the cases when there is a tie between two classes predicted
    * The function returns the two most frequents or less if there isn't a tie
    *
    */
  val findBestByMax: UserDefinedFunction = udf(
    (a:WrappedArray[Double]) =>
    {
      // Counts the votes per class, highest count first; e.g. [1,1,3,3,2] gives (1,2),(3,2),(2,1),
      // and the filter keeps both classes with count 2. An empty array leaves the list empty, and
      // the filter never reads head, so the prediction is an empty array. With three or more tied
      // classes only two are kept, and the sort does not fix which two.
      val oc = a.groupBy(identity).map { case (cls, occurrences) => (cls, occurrences.size) }.toList.sortWith((x1,x2) => x1._2 > x2._2 )
      //Checking if there is a tie
      val filteredOc = oc.filter(x => x._2 == oc.head._2)
      //output
      filteredOc.take(2).map(x=>x._1)
    })

  // True when the label is not among the predictions
  private val checkIfNotIncluded: UserDefinedFunction = udf[Boolean, Double, WrappedArray[Double]]((a,b) => {
    // indexOf gives -1 when the label is absent from the prediction array.
    val output = b.indexOf(a)
    if(output<0)
    {
      true
    }
    else {
      false
    }
  })

  /**
   * Builds one NegativeSampleByClass per class in the summary, uploads the accumulated JSON and
   * returns the Try of deleting the temporary file.
   */
  private def getNegativeSamples[T](dataset: Dataset[_], modelStats: SummaryClassification, withoutNoPred: Boolean): Try[File] = {

    var ngc : List[NegativeSampleByClass] = List()
    val idColName = $(IdCol)


    for ((k,v) <- modelStats.statsPerClass) {

        import dataset.sparkSession.sqlContext.implicits._

        // Keeps only the rows of the current class, in the column order id, prediction, label; the
        // tuple decoding below depends on that order and needs an Int-compatible id.
        val justPossibleCases = dataset.filter(col("label") === k).select(col(idColName),col("prediction"),col("label"),checkIfNotIncluded(col("label"),col("prediction")).alias("not_included"))

        //CALCULATING SOME OBSERVATION THAT ARE GOING TO BE USED IN THE SAMPLE
        val sizeFull = justPossibleCases.count()
        // The result is exactly 25 whenever the class has at most 2500 rows. For example, 1000
        // rows give max(25, 10) = 25 and the first branch, while 10000 rows give 100 and the 1%
        // sample.
        val samplesize = math.max(25.0,sizeFull*0.01)

        val sampled: Array[(Int, Array[Double])] = if(samplesize == 25){
          val filtered = justPossibleCases.filter(col("not_included")).drop("not_included")
          // Small classes take up to 100 missed rows deterministically rather than sampling.
          filtered.as[(Int,Array[Double],Double)].rdd.take(100).map(e => (e._1,e._2))
        }
        else{
          val filtered = justPossibleCases.filter(col("not_included")).drop("not_included")
          filtered.sample(0.01).as[(Int,Array[Double],Double)].rdd.collect().map(e => (e._1,e._2))
        }

        //MAPPING BACK THE CLASS LABEL
        val c = $(UseCaseMapping) match {
          case Some(dic) =>
            dic.toList.map(v => (v._2, v._1)).toMap.getOrElse(k,"No prediction")
          case None =>
            k.toString
        }

        val labelD = $(UseCaseMapping) match {
          case Some(dic) =>
            val reverseDic = dic.toList.map(v => (v._2, v._1)).toMap
            // With a mapping, each predicted array becomes names joined by "-", with unknown
            // values shown as "No prediction"; without one, the raw numbers are joined by " - ".
            sampled.map( e => e._2.map(ee => reverseDic.getOrElse(ee,"No prediction")).mkString("-"))
          case None =>
            sampled.map( e => e._2.mkString(" - "))

        }

        // The second, third and fourth elements of the per-class stats tuple are passed through as
        // they are, together with the sampled ids.
        val nsbc = NegativeSampleByClass(c,labelD
          ,modelStats.statsPerClass(k)._2
          ,modelStats.statsPerClass(k)._3
          ,modelStats.statsPerClass(k)._4
          ,sampled.map(e => e._1).toList
        )
        ngc = nsbc :: ngc

    }

    // Confusion-matrix keys (actual, predicted) are turned into names; a value not in the
    // dictionary keeps its numeric text and logs a warning.
    val confusionMatrixToLabel = $(UseCaseMapping) match {
      case Some(dic) =>
        modelStats.confusionMatrixExtended.toList.map { e =>

          val actcClass = if (dic.filter(x => x._2 == e._1._1).isEmpty) {
            logg.warn(s"Couldn't find in class dictionary ${e._1._1}")
            e._1._1.toString
          }
          else {
            // If several names map to the same value, the one returned by head depends on the
            // map's iteration order.
            dic.filter(x => x._2 == e._1._1).head._1
          }

          val classPredicted = if (dic.filter(x => x._2 == e._1._2).isEmpty) {
            logg.warn(s"Couldn't find in class dictionary ${e._1._2}")
            e._1._2.toString
          }
          else {
            dic.filter(x => x._2 == e._1._2).head._1
          }


          ((actcClass, classPredicted), e._2)

        }

      case None =>
        modelStats.confusionMatrixExtended.map(e => ((e._1._1.toString, e._1._2.toString), e._2)).toList
    }

    negativeSamples.all = NegativeSample("ensemble",ngc,confusionMatrixToLabel) :: negativeSamples.all

    val json: JsValue = Json.toJson(negativeSamples)
    // Uploading negative samples

    //Saving the file in a temporal local route
    if(withoutNoPred){
      val tmp1 = File.newTemporaryFile()
      logg.warn("Saving the Stats for the dataset With No predcitions taking into account")
      tmp1.overwrite(Json.prettyPrint(json))
      WriteTxtFile.write(tmp1.path.toString,$(TmpNegativeSamplesFilteredByNoPred),$(AwsProfile))
      // The local temporary file is removed after the upload, and a failed delete is captured in
      // the returned Try rather than thrown.
      Try(tmp1.delete())
    }
    else{
      val tmp2 = File.newTemporaryFile()
      tmp2.overwrite(Json.prettyPrint(json))
      WriteTxtFile.write(tmp2.path.toString,$(TmpNegativeSamples),$(AwsProfile))
      Try(tmp2.delete())
    }
  }

  def transform(dataset: Dataset[_]): DataFrame = {

    //Columns to be used as prediction
    val list: Option[List[String]] = if(!dataset.columns.filter(c => c.contains("_model_label")).isEmpty){
      Some(dataset.columns.filter(c => c.contains("_model_label")).toList)
    }
    else{
      None
    }

    logg.warn(s"Columns to be used by the ensemble : ${list.mkString(" ")}")

    val inverseUseCaseMapping = $(UseCaseMapping) match {
      case Some(m) =>
        Some( m.toList.map(e => (e._2,e._1)).toMap)

      case None =>
        None
    }


    val allPred = list match {
      case Some(allModels) =>

        // Each row starts with an empty vote array that the loop extends once per model column.
        var output = dataset.toDF().withColumn("ensemble_prediction",lit(Array[Double]()))

        allModels.foreach{ l =>
          logg.warn(s"ENSEMBLING : $l from ${allModels.mkString(",")}")

          // Picks the first weight entry whose name is a substring of the column name, so entry
          // order matters when one name contains another; if no entry matches, head throws.
          val weightToEnsemble = $(EnsembleModelWeights).filter(e => l.contains(e._1)).head._2

          // The column type decides how its votes are added.
          val dataType = dataset.schema.fields(dataset.schema.fieldIndex(l)).dataType

          if (dataType == DoubleType) {
              logg.warn("Type Double")
              // Both branches write the grown array to a temporary column and rename it, so
              // ensemble_prediction stays the only accumulator.
              output = output.withColumn("tmp_ensemble_prediction",addDoubleToArray(weightToEnsemble)(col("ensemble_prediction"),col(l)))
                .drop("ensemble_prediction").withColumnRenamed("tmp_ensemble_prediction","ensemble_prediction")
          }
          else if (dataType == ArrayType(DoubleType,false) | dataType == ArrayType(DoubleType,true)) {
              logg.warn("Type Array Double")
              output = output.withColumn("tmp_ensemble_prediction",addArrayDoubleToArrayDouble(weightToEnsemble)(col("ensemble_prediction"),col(l)))
                .drop("ensemble_prediction").withColumnRenamed("tmp_ensemble_prediction","ensemble_prediction")
          }
          else {
            // Columns of any other type add no votes; the expression leaves output unchanged.
            dataset
          }
        }

        // show runs a Spark job and prints the vote arrays before they are reduced.
        output.show(false)

        // The prediction holds one class, two on a tie, or none when no model voted; the vote
        // array is dropped.
        output = output.withColumn("prediction",findBestByMax(col("ensemble_prediction"))).drop("ensemble_prediction")

        // Persisting and then counting materialises the result once, before the stats below read
        // it several times.
        output.persist(StorageLevel.MEMORY_ONLY_SER_2)

        output.count()

        logg.warn("ENSEMBLE FINAL DATASET !!!")

        output.show()

        //GETTING STATS
        val columnNames: Array[String] = dataset.columns

        // Scoring runs only with original_classes present; label is dropped and original_classes
        // renamed to label, so metrics compare against it.
        if (!columnNames.filter(_ == "original_classes").isEmpty) {

          // Full

          val sumaryOvA = SummaryClassificationMultiClassPrediction2(output.drop("label").withColumnRenamed("original_classes","label").select(col("label"),col("prediction")))

          getNegativeSamples(output.drop("label").withColumnRenamed("original_classes","label").select(col($(IdCol)),col("label"),col("prediction"))
            ,sumaryOvA,withoutNoPred = false)

          // Day-month-year without zero padding.
          val format = new SimpleDateFormat("d-M-y")

          // Any earlier local file is removed first, ignoring failure, so the appended date is the
          // file's only line.
          val f = File("model.created.txt")
          Try(f.delete())
          val date = format.format(Calendar.getInstance().getTime)

          // The remote path is plain concatenation, so TmpModels needs its trailing separator.
          WriteTxtFile.write(f.append(date).path.toString,s"${$(TmpModels)}model.created.txt",$(AwsProfile))

          // The all triple is stored as positions one to three, under the metric keys exactly as
          // written.
          statsTest.elementsOfStats += OneStat("all_:precision",List(sumaryOvA.f1_val.all._1))
          statsTest.elementsOfStats += OneStat("all_:recall:f1",List(sumaryOvA.f1_val.all._2))
          statsTest.elementsOfStats += OneStat("all_:f1",List(sumaryOvA.f1_val.all._3))

          statsTest.elementsOfStats += OneStat("weighted_:precision",List(sumaryOvA.f1_val.weighted._1))
          statsTest.elementsOfStats += OneStat("weighted_:recall",List(sumaryOvA.f1_val.weighted._2))
          statsTest.elementsOfStats += OneStat("weighted_:f1",List(sumaryOvA.f1_val.weighted._3))

          statsTest.elementsOfStats += OneStat("unweighted_:precision",List(sumaryOvA.f1_val.unweighted._1))
          statsTest.elementsOfStats += OneStat("unweighted_:recall",List(sumaryOvA.f1_val.unweighted._2))
          statsTest.elementsOfStats += OneStat("unweighted_:f1",List(sumaryOvA.f1_val.unweighted._3))

          // Counts the input dataset, which runs another Spark job.
          statsTest.elementsOfStats += OneStat("records_",List(dataset.count().toDouble))

          //Filtering By No Predictions
          logg.warn("Getting Stats with no Predictions Removed.")

          // Keeps rows where at least one class was voted, i.e. drops empty prediction arrays.
          val filteringOriginalData = output.withColumn("size_of_predictions", size(col("prediction"))).filter(col("size_of_predictions") =!= 0)

          val summaryOvAWithOutNoPredictions = SummaryClassificationMultiClassPrediction2(filteringOriginalData.drop("label").withColumnRenamed("original_classes","label").select(col("label"),col("prediction")))

          // This second upload also carries the unfiltered entry added by the earlier call.
          getNegativeSamples(
            filteringOriginalData.drop("label").withColumnRenamed("original_classes","label").select(col($(IdCol)),col("label"),col("prediction"))
            ,summaryOvAWithOutNoPredictions
            ,withoutNoPred = true
          )

          statsTest.elementsOfStats += OneStat("all_filtered:precision",List(summaryOvAWithOutNoPredictions.f1_val.all._1))
          statsTest.elementsOfStats += OneStat("all_filtered:recall:f1",List(summaryOvAWithOutNoPredictions.f1_val.all._2))
          statsTest.elementsOfStats += OneStat("all_filtered:f1",List(summaryOvAWithOutNoPredictions.f1_val.all._3))

          statsTest.elementsOfStats += OneStat("weighted_filtered:precision",List(summaryOvAWithOutNoPredictions.f1_val.weighted._1))
          statsTest.elementsOfStats += OneStat("weighted_filtered:recall",List(summaryOvAWithOutNoPredictions.f1_val.weighted._2))
          statsTest.elementsOfStats += OneStat("weighted_filtered:f1",List(summaryOvAWithOutNoPredictions.f1_val.weighted._3))

          statsTest.elementsOfStats += OneStat("unweighted_filtered:precision",List(summaryOvAWithOutNoPredictions.f1_val.unweighted._1))
          statsTest.elementsOfStats += OneStat("unweighted_filtered:recall",List(summaryOvAWithOutNoPredictions.f1_val.unweighted._2))
          statsTest.elementsOfStats += OneStat("unweighted_filtered:f1",List(summaryOvAWithOutNoPredictions.f1_val.unweighted._3))

          statsTest.elementsOfStats += OneStat("records_filtered",List(filteringOriginalData.count.toDouble))

          logg.warn("ENSEMBLE FINAL RESULT : ")
          logg.warn(statsTest.toString)

        }

        output

      case None =>

        // Without any model columns no voting or scoring happens; only a null ensemble_prediction
        // column is added.
        logg.warn("NO COLUMNS FOUND TO BE USED IN THE ENESEMBLE.")

        // Adding an empty prediction column
        dataset.withColumn("ensemble_prediction",lit(null)).toDF()

    }

    allPred
  }

}
