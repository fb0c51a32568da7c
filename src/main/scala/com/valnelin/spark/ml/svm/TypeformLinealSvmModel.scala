package com.valnelin.spark.ml.svm

import java.text.SimpleDateFormat
import java.util.Calendar

import better.files.File
import com.valnelin.spark.ml.utils.TypeformModels
import com.valnelin.spark.model.utils.{DeleteRDD, WriteTxtFile}
import org.apache.log4j.{Level, Logger}
import org.apache.spark.ml.Model
import org.apache.spark.ml.classification.LinearSVCModel
import org.apache.spark.ml.linalg.DenseVector
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, lit, udf}
import org.apache.spark.sql.types.{ArrayType, DoubleType, StructField, StructType}

import scala.collection.mutable.WrappedArray
import scala.util.Try

/**
  *
  * @param multiclassModel : If Some(model) is given this model is used to predict the input data, if None is
  *                        directly avoided
  * @param oneVsAllModels  : If Some( (className,model) ) is given the models contained in the structures is used to predict the input data. As
  *                        this models will make prediction jointly the transform output of each of them is aggregated in one array so
  *                        they value predicted for each one of the models can be known. If None is given this transformation is avoided.
  *                        It's a Scala List so we can concatenated each transformation one after the other easily as in every each of them
  *                        a single value 0 or 1 (in string or double representation) will be added to the dataset coming from the previous one, or in
  *                        the first case to the input data.
  */

//Ensemble classifier for lineal models. It applies one vs all and multiclass model to the input data if they are provided.
class TypeformLinealSvmModel(override val uid: String, oneVsAllModels: Option[List[(String, LinearSVCModel)]],
                             multiclassModel: Option[LinearSVCModel])
  extends Model[TypeformLinealSvmModel] with TypeformModels with SvmParamsTransform {

  /**
   * The logger is transient and lazy, so it is not serialized with the model and is rebuilt on
   * first use after deserialization.
   */
  @transient lazy val logg = Logger.getLogger(getClass.getName)
  logg.setLevel(Level.WARN)

  override def copy(extra: ParamMap): TypeformLinealSvmModel =
    copyValues(new TypeformLinealSvmModel(uid, oneVsAllModels, multiclassModel), extra).setParent(parent)

  def arrayToVector: UserDefinedFunction = udf((a: WrappedArray[Double]) => new DenseVector(a.toArray))

  def setSvmPrefixEnsembleModelPredictionName(value: String): this.type = {
    logg.warn(s"Setting the properties ${SvmPrefixEnsembleModelPredictionName.doc} mapping param to $value")
    set(SvmPrefixEnsembleModelPredictionName, value)
  }
  // Runs at construction, so output columns default to names such as "svm_multiclasss_model_label"
  // unless the prefix is set again.
  setSvmPrefixEnsembleModelPredictionName("svm_")

  override def transformSchema(schema: StructType): StructType = {
    // the prediction columns that transform adds
    var output = schema
    multiclassModel match {
      case Some(_) =>
        //TODO: SHOULD WORK FOR OTHER KIND OF IDS, STRINGS, FLOATs...
        val dataType = schema.fields(schema.fieldIndex("multiClassEncode")).dataType
        if (dataType != DoubleType) throw new Exception(s"Input type for form_id  $dataType , it should be DoubleType)")
        output = output.add(StructField($(SvmPrefixEnsembleModelPredictionName) + "multiclasss_model_label", DoubleType))
      case None =>
    }
    oneVsAllModels match {
      case Some(vNames) => vNames.foreach { vName =>
        val dataType = schema.fields(schema.fieldIndex(vName._1)).dataType
        if (dataType != DoubleType) throw new Exception(s"Input type for form_id  $dataType , it should be DoubleType)")
      }
        output = output.add(StructField($(SvmPrefixEnsembleModelPredictionName) + "oneVsAll_model_label", ArrayType(DoubleType, false)))

      case None =>
    }
    output
  }

  // Indices of the positions holding 1.0
  val classesChosen: UserDefinedFunction = udf { a: WrappedArray[Double] =>
    val res = a.isEmpty match {
      case false =>
        val r = a.toArray.zipWithIndex.filter(ai => ai._1 == 1.0)
        r.isEmpty match {
          case true => None
          case false => Some(r)
        }
      case true => None
    }
    res match {
      case None => Array[Double]()
      case Some(r) => r.map(_._2.toDouble)
    }
  }

  /**
   * Appends the model index only when that model predicted 1.0; any other prediction leaves the
   * array as it was.
   */
  def withCallPredicted(i: Double): UserDefinedFunction = udf { (a: WrappedArray[Double], d: Double) =>
    if (d == 1.0)
      a :+ i
    else
      a
  }
  val addDoubleToArray: UserDefinedFunction = udf { (a: WrappedArray[Double], d: Double) => (a.toList :+ d).toArray }

  /**
   * Models run in list order. After each one, its "prediction" is folded into "all_predicted" and
   * dropped, so the next model can write "prediction" again. Example: three models predicting 1,
   * 0, 1 give [0.0, 2.0]. The column starts as an empty array, so a row no model selects ends with
   * [].
   */
  def aggregateOneVsAllModels(data: Dataset[_], models: List[(String, LinearSVCModel)]): DataFrame = {
    var output = data.toDF().withColumn("all_predicted", lit(Array[Double]())).drop("rawPrediction")
    models.zipWithIndex.foreach { case ((className, mod), idx) =>
      output = mod.transform(output).drop("rawPrediction").drop("probability")
      logg.warn(s"Running onevsall on data data form $className -- $idx")
      output = output.select(col("*"), withCallPredicted(idx)(col("all_predicted"), col("prediction")).as("tmp_all_predicted"))
        .drop("prediction").drop("all_predicted").withColumnRenamed("tmp_all_predicted", "all_predicted")
    }
    output.withColumnRenamed("all_predicted", "prediction")
  }

  /**
   * Old prediction, rawPrediction and probability columns are removed so the models can write them
   * afresh. A "features" column whose type is not an ml Vector is taken as an array of doubles and
   * converted.
   */
  override def transform(dataset: Dataset[_]): DataFrame = {
    val noFeatures = !dataset.dtypes.exists(_._1 == "features")
    val toVectDataSet =
      if (noFeatures) {
        dataset.toDF().drop("prediction").drop("rawPrediction").drop("probability")
      }
      else {
        if (!dataset.dtypes.toMap.apply("features").contains("spark.ml.linalg.Vector")) {
          dataset.withColumn("featuresToVec", arrayToVector(col("features"))).drop("features")
            .withColumnRenamed("featuresToVec", "features").drop("prediction").drop("rawPrediction").drop("probability")
        }
        else dataset.toDF().drop("prediction").drop("rawPrediction").drop("probability")
      }
    val prefix = $(SvmPrefixEnsembleModelPredictionName)
    (multiclassModel, oneVsAllModels) match {
      // The multiclass output is renamed before aggregation because the one-vs-all pass writes its
      // own "prediction" column.
      case (Some(multiclassRequested), Some(oneVsAllRequested)) =>
        logg.warn(" Multiclass and oneVsAll models given")
        val output = multiclassRequested.transform(toVectDataSet)
          .withColumnRenamed("prediction", prefix + "multiclasss_model_label").drop("rawPrediction").drop("probability")
        aggregateOneVsAllModels(output, oneVsAllRequested)
          .withColumnRenamed("prediction", prefix + "oneVsAll_model_label")

      case (Some(multiclassRequested), None) =>
        logg.warn("ONEVSALL MODEL NOT GIVEN")
        multiclassRequested.transform(toVectDataSet)
          .withColumnRenamed("prediction", prefix + "multiclasss_model_label")
          .drop("rawPrediction")
          .drop("probability")

      case (None, Some(oneVsAllRequested)) =>
        logg.warn("MULTICLASS MODEL NOT GIVEN")
        aggregateOneVsAllModels(toVectDataSet, oneVsAllRequested)
          .withColumnRenamed("prediction", prefix + "oneVsAll_model_label")
          .drop("rawPrediction")
          .drop("probability")

      // With no models, the input is returned as given, without the feature conversion or column
      // drops.
      case (_, _) =>
        logg.error("COULDN'T MAKE TRANSFORMATION AS NO MODELS WHERE GIVEN.CHECK TRAINING")
        dataset.toDF()
    }
  }
  //TODO: IN BOTH CASES JSON FORMAT SHOULD BE CONSIDERED ALSO
  def save(loc: String, sc: SparkSession, prof: String) = {
    import sc.sqlContext.implicits._
    (oneVsAllModels, multiclassModel) match {
      case (Some(ovaModel), Some(mulModel)) => {
        logg.warn($"Saving ${this.getClass.getName} : Both Multiclass and One versus all")
        DeleteRDD.delete(s"${loc}oneVsAll.model", prof)
        sc.sparkContext.parallelize(ovaModel).saveAsObjectFile(s"s3a://${loc}oneVsAll.model")
        DeleteRDD.delete(s"${loc}multiclass.model", prof)
        sc.sparkContext.parallelize(List(mulModel)).saveAsObjectFile(s"s3a://${loc}multiclass.model")

        val format = new SimpleDateFormat("dd-MM-yyyy")
        val f = File("model.created.txt")
        // Any delete failure, such as no local file, is ignored. The delete keeps the appended
        // date from joining earlier content.
        Try(f.delete())
        val formatted = format.format(Calendar.getInstance().getTime)
        WriteTxtFile.write(f.append(formatted).path.toString(), s"${loc}model.created.txt", prof)

      }
      case (Some(ovaModel), None) => {
        logg.warn($"Saving ${this.getClass.getName} : One vs all")
        DeleteRDD.delete(s"${loc}oneVsAll.model", prof)
        sc.sparkContext.parallelize(ovaModel).saveAsObjectFile(s"s3a://${loc}oneVsAll.model")
        val format = new SimpleDateFormat("dd-MM-yyyy")
        val f = File("model.created.txt")

        Try(f.delete())
        val formatted = format.format(Calendar.getInstance().getTime)
        WriteTxtFile.write(f.append(formatted).path.toString(), s"${loc}model.created.txt", prof)

      }
      case (None, Some(mulModel)) => {
        logg.warn($"Saving ${this.getClass.getName} : OneVsAll")
        DeleteRDD.delete(s"${loc}multiclass.model", prof)
        sc.sparkContext.parallelize(List(mulModel)).saveAsObjectFile(s"s3a://${loc}multiclass.model")
        val format = new SimpleDateFormat("dd-MM-yyyy")
        val f = File("model.created.txt")
        Try(f.delete())
        val formatted = format.format(Calendar.getInstance().getTime)
        WriteTxtFile.write(f.append(formatted).path.toString(), s"${loc}model.created.txt", prof)

      }
      // Nothing is written when neither model is present.
      case (_, _) => logg.warn($"Saving ${this.getClass.getName} :NOT MODELS SAVE")

    }
  }
}
