-- SQL Server (T-SQL) paging procedure called by DbAccessHelper.queryForPageBeans / queryForPageLists
-- through DbAccessService.callStoreProcedure("sp_PageView", {sql, pageNo, pageSize}).
-- Result 1: one row (_pagecount, _rowcount, _currentpage); result 2: the rows of the page.
CREATE PROCEDURE sp_PageView
    @sql NVARCHAR(MAX),
    @pageNo INT,
    @pageSize INT
AS
BEGIN
    SET NOCOUNT ON;
    DECLARE @rowcount INT, @pagecount INT, @skip INT, @stmt NVARCHAR(MAX);

    SET @stmt = N'SELECT @rc = COUNT(*) FROM (' + @sql + N') AS _t';
    EXEC sp_executesql @stmt, N'@rc INT OUTPUT', @rc = @rowcount OUTPUT;

    IF @pageSize < 1 SET @pageSize = 1;
    SET @pagecount = (@rowcount + @pageSize - 1) / @pageSize;
    IF @pageNo < 1 SET @pageNo = 1;
    SET @skip = (@pageNo - 1) * @pageSize;

    SELECT @pagecount AS _pagecount, @rowcount AS _rowcount, @pageNo AS _currentpage;

    SET @stmt = N'SELECT * FROM (' + @sql + N') AS _t ORDER BY (SELECT NULL) OFFSET @skip ROWS FETCH NEXT @size ROWS ONLY';
    EXEC sp_executesql @stmt, N'@skip INT, @size INT', @skip = @skip, @size = @pageSize;

    RETURN 0;
END
