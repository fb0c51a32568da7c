/*
 * Tunes linear SVM classifiers by grid search on a Spark dataset and returns a
 * TypeformLinealSvmModel. fit turns an array features column into vectors, then trainOneVersusAll
 * trains, for each penalty, threshold and starting-point entry, one binary LinearSVC per class.
 * aggregateOneVsAllModels merges those models into an array of predicted class indices, which is
 * scored on split 1. optimalModel keeps the best candidate, and fit then sets finalModel and
 * retrains it, so the retrain also gathers misclassified split-2 rows through getNegativeSamples
 * and writes them as JSON. The multiclass methods use the same split scheme with a single
 * LinearSVC over all labels. The counter, stats and negative-sample list are mutable fields that
 * persist across calls on one instance.
 */
package com.valnelin.spark.ml.svm

import better.files.File
import com.valnelin.spark.ml.utils.NegativeSamplesConverter._
import com.valnelin.spark.ml.utils._
import com.valnelin.spark.model.utils.{OneStat, Stats, WriteTxtFile}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.ml.Estimator
import org.apache.spark.ml.classification.{LinearSVC, LinearSVCModel}
import org.apache.spark.ml.linalg.DenseVector
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.{DataFrame, Dataset, Row}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import play.api.libs.json.Json

import scala.collection.mutable.WrappedArray
import scala.util.Try

/** *
  *
  * @param uid identifieble id
  *
  */
class TypeformLinearSvm(override val uid: String) extends Estimator[TypeformLinealSvmModel] with SvmParams with TypeformModelsTraining {
  /**
   * The no-arg constructor gives each instance a random uid with this prefix, and that uid is
   * passed on to the resulting model.
   */
  def this() = this(Identifiable.randomUID("TypeformLinearSvmClassification"))
  /**
   * Transient and lazy, so the logger is left out of serialized closures and is rebuilt on first
   * use.
   */
  @transient lazy val logg: Logger = Logger.getLogger(this.getClass.getName)
  // Runs in the constructor; from then on info-level messages such as the one in trainMultiClass
  // are dropped and only warn and error are printed.
  logg.setLevel(Level.WARN)

  override def copy(extra: ParamMap): Estimator[TypeformLinealSvmModel] = defaultCopy(extra)

  /**
   * Returns the input schema unchanged, so no column checks happen before fit runs.
   */
  override def transformSchema(schema: StructType): StructType = schema

  /**
   * Switches the training methods between search mode, which trains on split 0, and final mode,
   * which also collects negative samples from split 2. Only fit toggles it: false during the
   * search and true for the retrain.
   */
  private var finalModel: Boolean = false

  /**
   * statsInfo receives a OneStat each time optimalModel chooses a candidate and when fit records
   * the winning hyperparameters.
   */
  var statsTest: Stats[Double] = new Stats[Double]()
  var statsInfo: Stats[String] = new Stats[String]()
  /**
   * Accumulates every NegativeSample across calls. Each write in getNegativeSamples serializes the
   * whole list, not just the latest sample.
   */
  var negativeSamples: NegativeSamples = new NegativeSamples()
  /**
   * A progress counter only: fit sets it from the grid size and each training method decrements it
   * before fitting, so it can go below zero during the final retrain.
   */
  var totalModelsToTrain: Int = 0
  /**
   * These vals capture the objects referenced at construction, so they stop following statsInfo or
   * statsTest if those vars are reassigned.
   */
  val getStatsInfo: Stats[String] = statsInfo
  val getStatsTest: Stats[Double] = statsTest
  /** specify params */

  def setAwsProfile(value: String): this.type = {
    logg.warn(s"Setting the properties ${AwsProfile.doc} mapping param to $value")
    set(AwsProfile, value)
  }

  def setTmpModels(value: String): this.type = {
    logg.warn(s"Setting the properties ${TmpModels.doc} mapping param to $value")
    set(TmpModels, value)
  }

  def setTmpNegativeSamplesOneVsAll(value: String): this.type = {
    logg.warn(s"Setting the properties ${TmpNegativeSamplesOneVsAll.doc} mapping param to $value")
    set(TmpNegativeSamplesOneVsAll, value)
  }

  def setTmpNegativeSamplesMulticlass(value: String): this.type = {
    logg.warn(s"Setting the properties ${TmpNegativeSamplesMulticlass.doc} mapping param to $value")
    set(TmpNegativeSamplesMulticlass, value)
  }

  def setIdCol(value: String): this.type = {
    logg.warn(s"Setting the properties ${IdCol.doc} mapping param to $value")
    set(IdCol, value)
  }

  def setRangeForPenalty(value: List[Double]): this.type = {
    logg.warn(s"Setting the properties ${RangeForPenalty.doc} mapping param to $value")
    set(RangeForPenalty, value)
  }

  def setNumOfIter(value: Int): this.type = {
    logg.warn(s"Setting the properties ${NumOfIter.doc} mapping param to $value")
    set(NumOfIter, value)
  }

  def setInitialWeights(value: Option[Vector[Double]]): this.type = {
    logg.warn(s"Setting the properties ${InitialWeights.doc} mapping param to $value")
    set(InitialWeights, value)
  }

  def setRangeForThreshold(value: List[Double]): this.type = {
    logg.warn(s"Setting the properties ${RangeForThreshold.doc} mapping param to $value")
    set(RangeForThreshold, value)
  }

  def setWithIntersept(value: Boolean): this.type = {
    logg.warn(s"Setting the properties ${WithIntersept.doc} mapping param to $value")
    set(WithIntersept, value)
  }

  def setUseCaseMapping(value: Option[Map[String, Double]]): this.type = {
    logg.warn(s"Setting the properties ${UseCaseMapping.doc} mapping param to $value")
    set(UseCaseMapping, value)
  }

  def setBalanceSampling(value: Boolean): this.type = {
    logg.warn(s"Setting the properties ${BalanceSampling.doc} mapping param to $value")
    set(BalanceSampling, value)
  }

  def setOptimalModelCriteria(value: String): this.type = {
    // Any value outside the three names fails the assertion, which throws an AssertionError before
    // the param is set.
    assert(List("all", "unweighted", "weighted").indexOf(value) >= 0, s"Expected [all,unweighted,weighted] given $value")
    logg.warn(s"Setting the properties ${OptimalModelCriteria.doc} mapping param to $value")
    set(OptimalModelCriteria, value)
  }

  def setRangeForStartingPoints(value: List[Int]): this.type = {
    logg.warn(s"Setting the properties ${RangeForStartingPoints.doc} mapping param to $value")
    set(RangeForStartingPoints, value)
  }

  /** Default values where possible */

  setBalanceSampling(true)
  // Calling setBalanceSampling instead of setDefault marks BalanceSampling as explicitly set, and
  // logs a warning, on every new instance.
  setDefault(RangeForThreshold, RangeObject(0.5, 0.5, 0.0))
  setDefault(OptimalModelCriteria, "weighted")

  /**
    * Check that it was included on training , if it was included it return false
    */

  private val checkIfNotIncluded: UserDefinedFunction = udf((a: Double, b: WrappedArray[Double]) => {
    // Used with a label and a one-vs-all prediction array: label 2.0 with [0.0, 1.0] gives true,
    // with [2.0] gives false, and with an empty array gives true.
    b.indexOf(a) < 0
  })

  /**
   * Builds a NegativeSample for one trained model from a frame of id, label and prediction rows.
   * For each class in modelStats it collects ids of misclassified rows, maps labels to names
   * through UseCaseMapping, relabels the confusion matrix, adds the sample to negativeSamples and
   * writes the whole list as JSON.
   */
  private def getNegativeSamples[T](dataset: Dataset[_],
                                    modelStats: SummaryClassification,
                                    hp: LinearSvmHyperParametersSet) = {
    import dataset.sparkSession.implicits._
    var ngc = List.empty[NegativeSampleByClass]
    val sizeFull = dataset.count()
    // The floor of 25 picks the path below: 1,000 rows give 10, raised to 25, so the first 25
    // matching rows are taken; 10,000 rows give 100, so a 1% random sample is collected instead.
    val samplesize = math.max(25.0, sizeFull * 0.01)
    modelStats.statsPerClass.keys.foreach { k =>
      val sampled = hp.typeOfModel match {
        case "multiclass" => {
          val base = dataset.filter(col("label") === k)
            .select(col($(IdCol)), col("prediction"), col("label"))
            .filter(col("label") =!= col("prediction"))
          // Multiclass predictions are single doubles; each is wrapped in a one-element array so
          // both model types yield (id, Array[Double]).
          if (samplesize == 25) {
            Some(base.as[(Int, Double, Double)].rdd.take(25).map(e => (e._1, Array(e._2))))
          } else {
            // sample(0.01) is a Bernoulli fraction, so the row count varies between runs and can
            // be zero.
            Some(base.sample(0.01).as[(Int, Double, Double)].rdd.collect().map(e => (e._1, Array(e._2))))
          }
        }
        case "oneVsAll" => {
          // For one-vs-all, prediction holds the indices of every class model that fired. A row
          // counts as misclassified only when its label is absent from that array.
          val justPossibleCases = dataset.filter(col("label") === k)
            .select(col($(IdCol)), col("prediction"), col("label"), checkIfNotIncluded(col("label"), col("prediction")).as("not_included"))

          // As in the multiclass case, the small-dataset path takes up to 25 rows without sampling.
          if (samplesize == 25) {
            // The id column is read as Int, so IdCol must hold integers for this typed conversion
            // to succeed.
            Some(justPossibleCases.filter(col("not_included"))
              .drop("not_included")
              .as[(Int, Array[Double], Double)].rdd.take(25)
              .map(e => (e._1, e._2)))
          } else {
            Some(justPossibleCases.filter(col("not_included"))
              .drop("not_included")
              .sample(0.01)
              .as[(Int, Array[Double], Double)].rdd.collect()
              .map(e => (e._1, e._2)))
          }
        }
        // Any other model type logs an error and leads to a NegativeSampleByClass with no
        // predicted classes and no samples.
        case _ => {
          logg.error(s"Option ${hp.typeOfModel} is LogisticRegressionHyperParametersSet.typeOfModel is not [multiclass,oneVsAll]"); None
        }
      }
      // UseCaseMapping maps name to value, so it is inverted to turn the numeric class k back into
      // its name. A value missing from the mapping becomes "No prediction".
      val c = $(UseCaseMapping) match {
        case Some(dic) => dic.toList.map(e => (e._2, e._1)).toMap.getOrElse(k, "No prediction")
        case _ => k.toString
      }
      val nsbc = sampled match {
        case Some(d) => {
          val labelD = $(UseCaseMapping) match {
            case Some(dic) => {
              val reverseDic = dic.toList.map(e => (e._2, e._1)).toMap
              // Each row's predicted indices become names joined by "-", e.g. [0.0, 2.0] gives
              // "a-c" if 0 maps to a and 2 to c. Without a mapping the numbers are joined with " -
              // ".
              d.map(e => e._2.map(ee => reverseDic.getOrElse(ee, "No prediction")).mkString("-"))
            }
            case _ => d.map(e => e._2.mkString(" - "))
          }
          // Fields two to four of the class's summary tuple are copied as they are; the same
          // values appear in both branches.
          NegativeSampleByClass(
            originalClass = c,
            predictedClass = labelD,
            modelStats.statsPerClass(k)._2,
            modelStats.statsPerClass(k)._3,
            modelStats.statsPerClass(k)._4,
            samples = d.map(_._1).toList
          )
        }
        case _ => NegativeSampleByClass(
          originalClass = c,
          predictedClass = Array.empty[String],
          modelStats.statsPerClass(k)._2,
          modelStats.statsPerClass(k)._3,
          modelStats.statsPerClass(k)._4,
          samples = List.empty
        )
      }
      // Prepending leaves the classes in reverse order of statsPerClass iteration.
      ngc = ngc.::(nsbc)
    }

    // Each (actual, predicted) key is mapped to class names. Every actual label must have a
    // mapping entry, because head is called on the filtered list; an unmapped prediction becomes
    // "no prediction".
    val confusinMatrixToLabel = $(UseCaseMapping) match {
      case Some(dic) =>
        modelStats.confusionMatrixExtended.toList.map { e =>
          val actcClass = dic.toList.filter(x => x._2 == e._1._1).head._1
          val classPredicted = if (dic.toList.filter(x => x._2 == e._1._2).isEmpty) {
            "no prediction"
          } else {
            dic
              .toList
              .filter(x => x._2 == e._1._2)
              .head._1
          }
          (actcClass, classPredicted) -> e._2
        }
      // Without a mapping the numeric keys are simply converted to strings.
      case _ => modelStats.confusionMatrixExtended.map(e => (e._1._1.toString, e._1._2.toString) -> e._2).toList
    }

    val sample = NegativeSample(
      modelType = hp.typeOfModel,
      sampleClasses = ngc,
      confusionMatrix = confusinMatrixToLabel
    )
    // The list grows with every final retrain on this instance, so later files contain earlier
    // samples too.
    negativeSamples.all = negativeSamples.all.::(sample)
    val json = Json.toJson(negativeSamples)
    // The JSON goes to a local temporary file first, because WriteTxtFile.write takes a source
    // path together with the destination and the AWS profile.
    val tmp = File.newTemporaryFile()
    tmp.overwrite(Json.prettyPrint(json))

    hp.negativeSamplesLocation match {
      case Some(loc) => {
        WriteTxtFile.write(tmp.path.toString, loc, $(AwsProfile))
        // Deletion is wrapped in Try, so a failure to remove the temporary file is ignored rather
        // than thrown.
        Try {
          tmp.delete()
        }
      }
      case _ =>
        logg.warn("Not location given where to save negative samples")
        // Without a location the JSON is still built and written locally, then discarded.
        Try(tmp.delete())
    }

  }

  /**
   * Keeps only candidates with a summary and returns the one with the largest third field of the
   * summary tuple chosen by OptimalModelCriteria, and logs it to statsInfo. maxBy throws if no
   * candidate has a summary, and ties go to the first in list order, which is the reverse of
   * training order.
   */
  def optimalModel(models: List[LinearSvmHyperParametersSet]): Option[LinearSvmHyperParametersSet] = {
    $(OptimalModelCriteria) match {
      case "weighted" => {
        val aux = models.filter(_.modelSumary.isDefined).maxBy(_.modelSumary.get.weighted._3)
        statsInfo.elementsOfStats += OneStat("lsvm:optimal", "optimalcriteria -> weighted" :: aux.toListStrings)
        Some(aux)
      }
      case "unweighted" => {
        val aux = models.filter(_.modelSumary.isDefined).maxBy(_.modelSumary.get.unweighted._3)
        statsInfo.elementsOfStats += OneStat("lsvm:optimal", "optimalcriteria -> unweighted" :: aux.toListStrings)
        Some(aux)
      }
      case "all" => {
        val aux = models.filter(_.modelSumary.isDefined).maxBy(_.modelSumary.get.all._3)
        statsInfo.elementsOfStats += OneStat("lsvm:optimal", "optimalcriteria -> all" :: aux.toListStrings)
        Some(aux)
      }
      // Reached only for a criterion outside the three names; fit treats the resulting None as no
      // model trained.
      case _ => None
    }
  }

  /** Begin multi-class methods */

  /**
    * Trains one multiclass linear SVM model, balanced or not. Without the final model only split 0 is used for
    * training; the final model trains on splits 0 and 1 and collects negative samples from split 2.
    */

  def trainMultiClassTrainOneModel(dataset: Dataset[_], hp: LinearSvmHyperParametersSet): LinearSVCModel = {
    // Training rows come from split_balanced when the candidate uses balanced sampling and from
    // split otherwise, so the dataset must carry whichever column applies.
    val training = if (hp.BalancedSampling) {
      if (finalModel) {
        logg.warn(s"Final model for multiclass. Training with split 0 and 1, Balance Sampling -> ${hp.BalancedSampling}")
        dataset.toDF().filter(col(s"split_balanced").isin(0, 1))
      } else {
        logg.warn(s"No Final model for multiclass. Training with split 0 , Balance Sampling -> ${hp.BalancedSampling}")
        dataset.toDF().filter(col(s"split_balanced") === 0)
      }
    } else {
      if (finalModel) {
        logg.warn(s"Final model for multiclass. Training with split 0 and 1, Balance Sampling -> ${hp.BalancedSampling}")
        dataset.toDF().filter(col(s"split").isin(0, 1))
      } else {
        logg.warn(s"No Final model for multiclass. Training with split , Balance Sampling -> ${hp.BalancedSampling}")
        dataset.toDF().filter(col(s"split") === 0)
      }
    }

    // A candidate without a threshold uses 0.5.
    val thrs = hp.Threshold.getOrElse(0.5)
    val modelToTrain = new LinearSVC()
      .setMaxIter($(NumOfIter))
      .setRegParam(hp.lambda)
      .setFitIntercept($(WithIntersept))
      .setThreshold(thrs)

    // The counter is decremented before fitting, so the log shows how many fits remain after this
    // one.
    totalModelsToTrain -= 1
    logg.warn(s"Number of models left $totalModelsToTrain")
    // LinearSVC reads its default features and label columns, so features must already be a vector
    // column.
    val trainedModel = modelToTrain.fit(training)

    // Only the final model gets test data; in search mode the method returns right after fitting.
    val testData = if (hp.BalancedSampling) {
      if (finalModel) {
        Some(dataset.toDF().filter(col(s"split_balanced") === 2))
      } else {
        None
      }
    } else {
      if (finalModel) {
        Some(dataset.toDF().filter(col(s"split") === 2))
      } else {
        None
      }
    }
    // Negative samples are gathered only for the final model, on split 2, and written to the
    // candidate's negativeSamplesLocation.
    testData match {
      case Some(d) =>
        val testDataFiltered = trainedModel.transform(d)
          .select($(IdCol), "label", "prediction")
        // The id column is dropped for the summary but kept in the frame passed to
        // getNegativeSamples, which needs it to record sample ids.
        val sumaryOvA = SummaryClassificationOneClassPrediction2(testDataFiltered.drop($(IdCol)))
        getNegativeSamples(
          dataset = testDataFiltered,
          modelStats = sumaryOvA,
          hp = hp
        )

      case _ =>

    }

    trainedModel
  }

  /**
    * Train Multiclass models
    */
  def trainMultiClass(dataset: Dataset[_]): Option[LinearSvmHyperParametersSet] = {
    // Collects every scored candidate and then hands them all to optimalModel.
    var allTrainedModelsHyperparameters = List.empty[LinearSvmHyperParametersSet]
    $(RangeForPenalty).foreach { chosenLambda =>
      // The value of each starting point is never read; each entry only repeats the training for
      // the same penalty.
      $(RangeForStartingPoints).foreach { _ =>
        // With balance sampling on, each penalty and repetition trains two models, a balanced one
        // and an unbalanced one; with it off, only the unbalanced one.
        if ($(BalanceSampling)) {
          val hypeParameters = LinearSvmHyperParametersSet(
            typeOfModel = "multiclass",
            BalancedSampling = true,
            BalanceSamplingType = "to be filled",
            lambda = chosenLambda,
            numOfIter = $(NumOfIter),
            Threshold = None,
            InitialWeights = None,
            negativeSamplesLocation = Some($(TmpNegativeSamplesMulticlass)),
            modelSumary = None
          )
          val modelFitted = trainMultiClassTrainOneModel(dataset, hypeParameters)
          logg.warn(s"Moels left $totalModelsToTrain . Running multiclass with " +
            s" balance sampling = ${$(BalanceSampling)} , inal model = $finalModel , lamba=${chosenLambda}")
          // The balanced candidate is validated on split_balanced 1, while the unbalanced one
          // below is validated on split 1.
          val validation = dataset.toDF().filter(col(s"split_balanced") === 1)
          val validationStats = modelFitted.transform(validation).select("label", "prediction")
          // The summary is written onto the case class instance after training; optimalModel later
          // reads it back from this field.
          hypeParameters.modelSumary = Some(SummaryClassificationOneClassPrediction2(validationStats).f1_val)
          allTrainedModelsHyperparameters = allTrainedModelsHyperparameters.::(hypeParameters)
        } else {
          logg.info("Not training with balance sampling required")
        }

        // This unbalanced candidate is built on every iteration, whatever BalanceSampling says.
        val hypeParameters = LinearSvmHyperParametersSet(
          typeOfModel = "multiclass",
          BalancedSampling = false,
          BalanceSamplingType = "to be filled",
          lambda = chosenLambda,
          numOfIter = $(NumOfIter),
          Threshold = None,
          InitialWeights = None,
          negativeSamplesLocation = Some($(TmpNegativeSamplesMulticlass)),
          modelSumary = None
        )
        val modelFitted = trainMultiClassTrainOneModel(dataset, hypeParameters)
        logg.warn(s"Moels left $totalModelsToTrain . Running multiclass with " +
          s" balance sampling = ${$(BalanceSampling)} , inal model = $finalModel , lamba=${chosenLambda}")
        val validation = dataset.toDF().filter(col(s"split") === 1)
        val validationStats = modelFitted.transform(validation).select("label", "prediction")
        hypeParameters.modelSumary = Some(SummaryClassificationOneClassPrediction2(validationStats).f1_val)
        allTrainedModelsHyperparameters = allTrainedModelsHyperparameters.::(hypeParameters)
      }
    }
    // Candidates were prepended, so the list runs from the last trained to the first.
    optimalModel(allTrainedModelsHyperparameters)
  }

  /** *
    *
    *
    * ONE VERSUS ALL BLOCK
    */

  def withCallPredicted(i: Double): UserDefinedFunction = udf((a: WrappedArray[Double], d: Double) => {
    // Applied once per class model with that model's index i: a row whose binary prediction is 1.0
    // gets i appended, otherwise the array is unchanged.
    if (d == 1.0) {
      a :+ i
    } else {
      a
    }
  })

  /**
   * Combines binary class models into one multi-label prediction. After running all models, each
   * row's prediction is the array of list positions whose model predicted 1, e.g. with three
   * models firing 0, 1, 1 the result is [1.0, 2.0], and [] when none fires.
   */
  def aggregateOneVsAllModels(validationData: Dataset[_], models: List[(String, LinearSVCModel)]): DataFrame = {
    // rawPrediction is dropped first so the first LinearSVC transform does not collide with an
    // existing output column.
    var output = validationData
      .toDF()
      .withColumn("all_predicted", lit(Array[Double]()))
      .drop("rawPrediction")
    // The appended value is the model's position in the list, not its class value, so labels match
    // these indices only when the classes are ordered and numbered 0, 1, 2 and so on.
    models.zipWithIndex.foreach { case ((clasName, mod), idx) =>
      // Each transform adds fresh prediction and rawPrediction columns; both are removed again
      // before the next model runs, so the names never clash.
      output = mod
        .transform(output)
        .drop("rawPrediction")
        .drop("probability")
      logg.warn(s"Running onevsall on data validation form $clasName -- $idx")
      // The new array is built in a temporary column, and then the old prediction and array are
      // dropped and the temporary column takes the name all_predicted.
      output = output
        .select(col("*"), withCallPredicted(idx)(col("all_predicted"), col("prediction")).as("tmp_all_predicted"))
        .drop("prediction")
        .drop("all_predicted")
        .withColumnRenamed("tmp_all_predicted", "all_predicted")
      // show triggers a Spark job and prints ten rows after every class model.
      output.select(col("all_predicted")).show(10, false)
    }
    // Renaming to prediction makes the array the prediction column that the summaries and
    // getNegativeSamples expect.
    output.withColumnRenamed("all_predicted", "prediction")
  }

  /**
   * This builds the union, across classes, of rows whose per-class balanced split equals splitNum.
   * When BalanceSampling is off, it returns the rows whose global split equals splitNum.
   */
  private def getArtificialValidationOneVsAll(dataset: Dataset[_], splitNum: Int): DataFrame = {
    // The schema only shapes the starting empty frame; the first class taken usually replaces it.
    // union matches columns by position: id, label, features.
    val schema = StructType(
      List(
        StructField($(IdCol), IntegerType, true),
        StructField("label", DoubleType, true),
        StructField("features", ArrayType(DoubleType, true), false)
      )
    )
    var output = dataset
      .sparkSession
      .sqlContext
      .createDataFrame(dataset.sparkSession.sparkContext.emptyRDD[Row], schema)

    if ($(BalanceSampling)) {
      $(UseCaseMapping) match {
        case Some(dict) =>
          // Here i is the class's mapped value, not a counter, so a new frame is started only for
          // the class mapped to 0. Any other class is unioned onto what came before.
          dict.toList.sortBy(_._2).foreach { case (n, i) =>
            // Each class needs a "<name>_split_balanced" column. Since a row can fall in several
            // classes' splits, callers apply distinct to the result.
            if (i == 0) {
              output = dataset
                .toDF()
                .filter(col(s"${n}_split_balanced") === splitNum)
                .select($(IdCol), "label", "features")
              logg.warn(s"Class $n-> ${output.count()} ")
            } else {
              output = output.union(dataset
                .toDF()
                .filter(col(s"${n}_split_balanced") === splitNum)
                .select($(IdCol), "label", "features"))
              logg.warn(s"Class $n-> ${output.count()} ")
            }
          }
        case _ =>
          // Without a mapping, class columns are those named class_ plus digits, taken in dataset
          // column order, and the position from zipWithIndex starts the frame.
          dataset.columns.filter(_.matches("class_\\d+"))
            .zipWithIndex.foreach { case (n, i) =>
            if (i == 0) {
              output = dataset
                .toDF()
                .filter(col(s"${n}_split_balanced") === splitNum)
                .select($(IdCol), "label", "features")
              logg.warn(s"Class $n-> ${output.count()} ")
            } else {
              output = output.union(dataset
                .toDF()
                .filter(col(s"${n}_split_balanced") === splitNum)
                .select($(IdCol), "label", "features"))
              logg.warn(s"Class $n-> ${output.count()} ")
            }
          }
      }
    } else {
      // Without balance sampling the single global split column decides membership.
      output = dataset.toDF().filter(col("split") === splitNum).select($(IdCol), "label", "features")
    }
    output
  }

  /**
   * Fits one binary LinearSVC per class and returns them in class order: mapping value order, or
   * numeric suffix order for class_N columns. In final mode, after the last class it also scores
   * the merged models on split 2 and records negative samples.
   */
  def trainOneVersusAllTrainOneModel(dataset: Dataset[_], hp: LinearSvmHyperParametersSet): List[(String, LinearSVCModel)] = {
    var modelsForClass = List.empty[(String, LinearSVCModel)]
    val preparingForOvA = dataset.toDF()
    $(UseCaseMapping) match {
      case Some(dict) =>
        // Sorting by mapped value fixes the model order that aggregateOneVsAllModels turns into
        // prediction indices.
        val classesToDo = dict.toList.sortBy(_._2).map(_._1)
        classesToDo.foreach { n =>
          // Each class column must be a 0/1 indicator of membership in that class, since it
          // becomes the binary label below.
          val training = if (hp.BalancedSampling) {
            if (finalModel) {
              logg.warn(s"Final model OneVsAll. Training with " +
                s" split 0 , Balance Sampling -> ${hp.BalancedSampling}," +
                s" final model -> ${finalModel} ")
              preparingForOvA
                .filter(col(s"${n}_split_balanced").isin(0))
            } else {
              logg.warn(s"No Final model OneVsAll. Training with " +
                s" split 0 , Balance Sampling -> ${hp.BalancedSampling}," +
                s" final model -> ${finalModel} ")
              preparingForOvA
                .filter(col(s"${n}_split_balanced") === 0)
            }
          } else {
            if (finalModel) {
              logg.warn(s"Final model OneVsAll. Training with " +
                s" split 0 and 1, Balance Sampling -> ${hp.BalancedSampling}," +
                s" final model -> ${finalModel} ")
              preparingForOvA
                .filter(col(s"split").isin(0, 1))
            } else {
              logg.warn(s"No Final model OneVsAll. Training with " +
                s" split 0 , Balance Sampling -> ${hp.BalancedSampling}," +
                s" final model -> ${finalModel} ")
              preparingForOvA
                .filter(col(s"split") === 0)
            }
          }
          // Both counts trigger Spark jobs and serve only the log line below, which shows the raw
          // count of positive rows.
          val numOfRecords = training.count()
          val numOfRecordsClass1 = training.filter(col(s"$n") === 1).count()

          logg.warn(s"Running One vs all for $n : lambda -> ${hp.lambda}, threshold -> ${hp.Threshold}, " +
            s"training_records -> $numOfRecords , % of class 1 -> ${numOfRecordsClass1}")

          val thrs = hp.Threshold.getOrElse(0.5)
          val modelToTrain = new LinearSVC()
            .setMaxIter($(NumOfIter))
            .setRegParam(hp.lambda)
            .setFitIntercept($(WithIntersept))
            .setThreshold(thrs)

          // Decremented once per class model, which matches the per-class term in the total that
          // fit computes.
          totalModelsToTrain -= 1

          // Replacing label with the class indicator makes LinearSVC learn this class against all
          // the others.
          val trainingToOnevsAll = training
            .drop("label")
            .withColumnRenamed(s"$n", s"label")

          // Coefficients are printed to standard output for every class model.
          val modelFitted = modelToTrain.fit(trainingToOnevsAll)
          val coeff = modelFitted.coefficients.toArray
          println(s"SVM Coefficients ${coeff.mkString(", ")}")
          // Prepended here and reversed on return, so the list passed to aggregation follows class
          // order.
          modelsForClass = modelsForClass.::((n, modelFitted))
          // Runs only once, after the last class has been fitted, because the merged prediction
          // needs every class model.
          if (n.equals(classesToDo.last) && finalModel) {
            val aggregatedOneVersusAll = aggregateOneVsAllModels(
              validationData = getArtificialValidationOneVsAll(dataset, 2).distinct(),
              models = modelsForClass.reverse
            ).select($(IdCol), "label", "prediction")
            val sumaryOvA = SummaryClassificationMultiClassPrediction2(aggregatedOneVersusAll.drop($(IdCol)))
            getNegativeSamples(
              dataset = aggregatedOneVersusAll,
              modelStats = sumaryOvA,
              hp = hp
            )
          }
        }
      case _ =>
        // Sorting on the numeric suffix puts class_2 before class_10, e.g. class_10 gives 10.0,
        // which a plain string sort would not.
        val columnClassNames = dataset.columns.filter(_.matches("class_\\d+"))
          .map(e => (e, e.split("_")(1).toDouble)).sortBy(_._2)
        columnClassNames.map(_._1).foreach { n =>
          val training = if (hp.BalancedSampling) {
            if (finalModel) {
              logg.warn(s"Final model OneVsAll. Training with " +
                s" split 0 , Balance Sampling -> ${hp.BalancedSampling}," +
                s" final model -> ${finalModel} ")
              dataset
                .toDF()
                .filter(col(s"${n}_split_balanced").isin(0))
            } else {
              logg.warn(s"No Final model OneVsAll. Training with " +
                s" split 0 , Balance Sampling -> ${hp.BalancedSampling}," +
                s" final model -> ${finalModel} ")
              dataset
                .toDF()
                .filter(col(s"${n}_split_balanced") === 0)
            }
          } else {
            if (finalModel) {
              logg.warn(s"Final model OneVsAll. Training with " +
                s" split 0 and 1, Balance Sampling -> ${hp.BalancedSampling}," +
                s" final model -> ${finalModel} ")
              dataset
                .toDF()
                .filter(col(s"split").isin(0, 1))
            } else {
              logg.warn(s"No Final model OneVsAll. Training with " +
                s" split 0 , Balance Sampling -> ${hp.BalancedSampling}," +
                s" final model -> ${finalModel} ")
              dataset
                .toDF()
                .filter(col(s"split") === 0)
            }
          }
          val numOfRecords = training.count()
          val numOfRecordsClass1 = training.filter(col(s"$n") === 1).count()

          logg.warn(s"Running One vs all for $n : lambda -> ${hp.lambda}, threshold -> ${hp.Threshold}, " +
            s"training_records -> $numOfRecords , % of class 1 -> ${numOfRecordsClass1}")

          val thrs = hp.Threshold.getOrElse(0.5)
          val modelToTrain = new LinearSVC()
            .setMaxIter($(NumOfIter))
            .setRegParam(hp.lambda)
            .setFitIntercept($(WithIntersept))
            .setThreshold(thrs)

          totalModelsToTrain -= 1
          logg.warn(s"Number of models left $totalModelsToTrain")
          val modelFitted = modelToTrain
            .fit(
              training
                .drop("label")
                .withColumnRenamed(n, s"label")
            )
          val coeff = modelFitted.coefficients.toArray
          println(s"SVM Coefficients ${coeff.mkString(", ")}")
          modelsForClass = modelsForClass.::((n, modelFitted))
          // The same final-mode step as in the mapping branch, keyed on the last sorted class
          // column.
          if (n.equals(columnClassNames.last._1) && finalModel) {
            val aggregatedOneVersusAll = aggregateOneVsAllModels(
              validationData = getArtificialValidationOneVsAll(dataset, 2).distinct(),
              models = modelsForClass.reverse
            ).select($(IdCol), "label", "prediction")
            val sumaryOvA = SummaryClassificationMultiClassPrediction2(aggregatedOneVersusAll.drop($(IdCol)))
            getNegativeSamples(
              dataset = aggregatedOneVersusAll,
              modelStats = sumaryOvA,
              hp = hp
            )
          }
        }
    }
    // Reversed from the prepend order, so position i holds the model for the i-th class.
    modelsForClass.reverse
  }

  /**
   * Grid search over penalty, threshold and starting-point entries. Each combination trains a full
   * set of class models, merges them, scores the merged predictions and keeps the summary on its
   * hyperparameter set before optimalModel picks one.
   */
  def trainOneVersusAll(dataset: Dataset[_]): Option[LinearSvmHyperParametersSet] = {
    logg.warn("Creating artificial validation Set ")
    // The validation set is built once from split 1 and reused for every candidate. When balance
    // sampling is off that path validates on the global split column instead.
    val getArtificialValidationSet = getArtificialValidationOneVsAll(dataset, 1).distinct()
    var allTrainedModelsHyperparameters = List.empty[LinearSvmHyperParametersSet]
    $(RangeForPenalty).foreach { chosenLambda =>
      // Unlike the multiclass search, the threshold is part of the grid here and is stored on each
      // candidate.
      $(RangeForThreshold).foreach { chosenThreshold =>
        $(RangeForStartingPoints).foreach { _ =>
          if ($(BalanceSampling)) {

            val hypeParameters = LinearSvmHyperParametersSet(
              typeOfModel = "oneVsAll",
              BalancedSampling = true,
              BalanceSamplingType = "to be filled",
              lambda = chosenLambda,
              numOfIter = $(NumOfIter),
              Threshold = Some(chosenThreshold),
              InitialWeights = None,
              negativeSamplesLocation = Some($(TmpNegativeSamplesOneVsAll)),
              modelSumary = None
            )

            // In search mode, trainOneVersusAllTrainOneModel returns without collecting negative
            // samples, so only the validation summary comes out of this step.
            val aggregatedOneVersusAll = aggregateOneVsAllModels(getArtificialValidationSet,
              trainOneVersusAllTrainOneModel(dataset, hypeParameters))
              .select("label", "prediction")
            // Only label and prediction were selected, so dropping the id column here leaves the
            // frame unchanged.
            hypeParameters.modelSumary = Some(SummaryClassificationMultiClassPrediction2(aggregatedOneVersusAll.drop($(IdCol))).f1_val)
            allTrainedModelsHyperparameters = allTrainedModelsHyperparameters.::(hypeParameters)
          } else {
            logg.warn("Not training with balance sampling required , , TRINING WITH ORIGINAL DATASET")
            val hypeParameters = LinearSvmHyperParametersSet(
              typeOfModel = "oneVsAll",
              BalancedSampling = false,
              BalanceSamplingType = "to be filled",
              lambda = chosenLambda,
              numOfIter = $(NumOfIter),
              Threshold = Some(chosenThreshold),
              InitialWeights = None,
              negativeSamplesLocation = Some($(TmpNegativeSamplesOneVsAll)),
              modelSumary = None
            )
            // Validation here uses split 1 rows directly, with no distinct step, since each row
            // appears once in the global split.
            val aggregatedOneVersusAll = aggregateOneVsAllModels(dataset.toDF().filter(col("split") === 1),
              trainOneVersusAllTrainOneModel(dataset, hypeParameters))
              .select($(IdCol), "label", "prediction")
            hypeParameters.modelSumary = Some(SummaryClassificationMultiClassPrediction2(aggregatedOneVersusAll.drop($(IdCol))).f1_val)
            allTrainedModelsHyperparameters = allTrainedModelsHyperparameters.::(hypeParameters)
          }
        }
      }
    }
    optimalModel(allTrainedModelsHyperparameters)
  }

  /**
   * Wraps each array of doubles into a DenseVector so LinearSVC can read the column.
   */
  def arrayToVector: UserDefinedFunction = udf((a: WrappedArray[Double]) => new DenseVector(a.toArray))

  /**
   * Runs the one-vs-all search in search mode, then sets finalModel and retrains the chosen
   * candidate, which also writes its negative samples. The resulting model is saved to TmpModels
   * with the AWS profile and returned.
   */
  override def fit(dataset: Dataset[_]): TypeformLinealSvmModel = {
    // Class count comes from the mapping size when given, otherwise from the number of class_N
    // columns.
    val numberOfClasses = $(UseCaseMapping).fold(dataset.columns.count(_.matches("class_\\d+")))(_.size)
    if ($(BalanceSampling)) {
      // The classes are those of UseCaseMapping, else the class_N columns. For example, 3
      // penalties, 1 threshold and 4 classes with balance sampling give 3*1*4*2+3 = 27; without
      // balance sampling they give 3*1*4+3 = 15.
      totalModelsToTrain = $(RangeForPenalty).length * $(RangeForThreshold).length * numberOfClasses * 2 + $(RangeForPenalty).length
    } else {
      totalModelsToTrain = $(RangeForPenalty).length * $(RangeForThreshold).length * numberOfClasses + $(RangeForPenalty).length
    }

    println(s"Number of models to Train ${totalModelsToTrain}")
    // A features column whose type string does not name the Spark ml Vector type is converted
    // through arrayToVector, so it must then be an array of doubles; otherwise the frame passes
    // through unchanged.
    val toVectDataSet = if (dataset.dtypes.exists(_._1 == "features")) {
      if (!dataset.dtypes.toMap.apply("features").contains("spark.ml.linalg.Vector")) {
        dataset
          .withColumn("featuresToVec", arrayToVector(col("features")))
          .drop("features")
          .withColumnRenamed("featuresToVec", "features")
      } else {
        dataset.toDF()
      }
    } else {
      dataset.toDF()
    }

    // The order matters: the search must run with finalModel false so candidates train on split 0
    // only, and the flag is turned on just before the retrain.
    finalModel = false
    val multiclassModel: Option[LinearSvmHyperParametersSet] = None
    val oneVsallModel = trainOneVersusAll(toVectDataSet)
    // From here on, every training call fits on the final splits and collects negative samples.
    finalModel = true
    (multiclassModel, oneVsallModel) match {

      case (Some(multi), Some(one)) =>
        logg.warn("Linear SVM model MultiClass and OneVsAll trained")
        statsInfo.elementsOfStats += OneStat("MultiClass:model", multi.typeOfModel :: Nil)
        statsInfo.elementsOfStats += OneStat("MultiClass:Balanaced Sampling", multi.BalancedSampling.toString :: Nil)
        statsInfo.elementsOfStats += OneStat("MultiClass:lambda", multi.lambda.toString :: Nil)
        statsInfo.elementsOfStats += OneStat("MultiClass:max  iterations", multi.Threshold.toString :: Nil)
        statsInfo.elementsOfStats += OneStat("MultiClass:max  iterations", multi.numOfIter.toString :: Nil)
        statsInfo.elementsOfStats += OneStat("one vs all:model", one.typeOfModel :: Nil)
        statsInfo.elementsOfStats += OneStat("one vs all:Balanaced Sampling", one.BalancedSampling.toString :: Nil)
        statsInfo.elementsOfStats += OneStat("one vs all:lambda", one.lambda.toString :: Nil)
        statsInfo.elementsOfStats += OneStat("one vs all:max  iterations", one.Threshold.toString :: Nil)
        statsInfo.elementsOfStats += OneStat("one vs all:max  iterations", one.numOfIter.toString :: Nil)

        val m = new TypeformLinealSvmModel(uid, Some(trainOneVersusAllTrainOneModel(toVectDataSet, one)), Some(trainMultiClassTrainOneModel(toVectDataSet, multi)))
        m.save($(TmpModels), dataset.sparkSession, $(AwsProfile))
        m

      case (None, Some(one)) =>
        logg.warn("Linear SVM OneVsAll trained")
        statsInfo.elementsOfStats += OneStat("one vs all:model", one.typeOfModel :: Nil)
        statsInfo.elementsOfStats += OneStat("one vs all:Balance Sampling", one.BalancedSampling.toString :: Nil)
        statsInfo.elementsOfStats += OneStat("one vs all:lambda", one.lambda.toString :: Nil)
        statsInfo.elementsOfStats += OneStat("one vs all:max  iterations", one.Threshold.toString :: Nil)
        statsInfo.elementsOfStats += OneStat("one vs all:max  iterations", one.numOfIter.toString :: Nil)
        // The winning hyperparameters are retrained on the converted dataset; this call, in final
        // mode, is what produces the negative-sample file.
        val m = new TypeformLinealSvmModel(uid, Some(trainOneVersusAllTrainOneModel(toVectDataSet, one)), None)
        // Saving goes through the model's own save with the session and AWS profile, before the
        // model is returned.
        m.save($(TmpModels), dataset.sparkSession, $(AwsProfile))
        m

      case (Some(multi), None) =>
        logg.warn("Linear SVM  Multiclass trained")
        statsInfo.elementsOfStats += OneStat("MultiClass:model", multi.typeOfModel :: Nil)
        statsInfo.elementsOfStats += OneStat("MultiClass:Balance Sampling", multi.BalancedSampling.toString :: Nil)
        statsInfo.elementsOfStats += OneStat("MultiClass:lambda", multi.lambda.toString :: Nil)
        statsInfo.elementsOfStats += OneStat("MultiClass:max  iterations", multi.Threshold.toString :: Nil)
        statsInfo.elementsOfStats += OneStat("MultiClass:max  iterations", multi.numOfIter.toString :: Nil)
        val m = new TypeformLinealSvmModel(uid, None, Some(trainMultiClassTrainOneModel(toVectDataSet, multi)))
        m.save($(TmpModels), dataset.sparkSession, $(AwsProfile))
        m

      // Reached when optimalModel returned None; the model carries no classifiers and nothing is
      // saved.
      case (None, None) =>
        logg.error("NO MODEL TRAINED")
        new TypeformLinealSvmModel(uid, None, None)
    }
  }

}
